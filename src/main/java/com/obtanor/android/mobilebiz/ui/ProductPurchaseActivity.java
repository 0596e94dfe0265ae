/*
 * Renders one item's purchase orders as an HTML table report. onCreate reads the item id, loads
 * the filter from the intent and reloads the data. buildHtml queries a row cursor and a totals
 * cursor, then writes the header, an optional top totals row, the body and the footer through
 * HtmlTableBuilder in that order. It closes both cursors before returning the HTML. The export,
 * criteria and view-id overrides return false or null here.
 */
package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.obtanor.android.mobilebiz.R;

import java.util.Map;

public class ProductPurchaseActivity extends ReportBaseGridActivity {

	/**
	 * Item id from the "recordid" extra, passed to both queries. It is 0 when the intent has no
	 * extras.
	 */
	private long recordId;

	@Override
	public void onReportLink(String linkUri, Map<Integer, String> params) {
		super.onReportLink(linkUri, params);
	}

	@Override
	protected String buildHtml(String title) {
        ReportFilter filter = new ReportFilter();

        // c1 yields the report rows and c2 the totals for the same item and company user. The
        // builder is given both cursors.
        Cursor c1 = session.queryPurchaseOrdersByItem(filter, recordId, company.getUserId());
		Cursor c2 = session.getPurchaseOrderTotals(filter, recordId, company.getUserId());

		HtmlTableBuilder table = new HtmlTableBuilder(this, company, c1, amountFormat, title);
		table.setTotalsCursor(c2);
        table.addHeaderColumnFull("tranid", "Purchase", 1, 3, 2, "trantype", "tnxid");
        table.addHeaderColumnTyped("qty", "Quantity", 1, 5);
        table.addHeaderColumnTyped("taxamt", "Tax", 1, 5);
        table.addHeaderColumnTyped("amount", "Amount", 7, 5);
        table.writeHeader(this.filter.getSort1());

        // With more than 10 rows, a totals row is also written above the body, so totals appear
        // both there and in the footer. With 10 rows or fewer, totals appear only in the footer.
        if (c1.getCount() > 10) {
            table.addBodyColumn("tranid");
            table.addBodyColumnTyped("qty", "totalqty", 7, 5);
            table.addBodyColumnTyped("taxamt", "totaltaxamt", 7, 5);
            table.addBodyColumnTyped("amount", "totalamount", 7, 5);
            table.writeTotals();
        }
        table.writeDefaultBody();
        table.addFooterColumn("tranid");
        table.addFooterColumnTyped("qty", "totalqty", 7, 5);
        table.addFooterColumnTyped("taxamt", "totaltaxamt", 7, 5);
        table.addFooterColumnTyped("amount", "totalamount", 7, 5);
        table.writeFooter();

		// The HTML is taken from the builder before the cursors it was given are closed.
		String html = table.toHtml();
		c1.close();
		c2.close();
		return html;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_product_sales);

		Bundle extras = getIntent().getExtras();

        if (extras != null) {
            recordId = extras.getLong("recordid");
        }
        loadFilterFromIntent();
        reloadData(false);
	}

    @Override
    protected Integer getFilterArrayId() {
        // Filtering and sorting use the same array resource.
        return this.getHeaderArrayId();
    }

    @Override
    protected Integer getHeaderArrayId() {
        return R.array.sort_rpt_itemspurchase_oneitem_fields;
    }

    @Override
    public void onFilterClick(View view) {

    }

    @Override
    protected boolean writeExcel(String fileName, String title, boolean saveOnly) {
        // Excel export reports false here, and so does CSV export below.
        return false;
    }

    @Override
    protected boolean writeCsv(String fileName, String title, boolean saveAsOnly)
    {
        return false;
    }

	@Override
	protected String getDefaultCriteria() {
		return null;
	}

	@Override
	protected int[] getViewIds() {
		return null;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
