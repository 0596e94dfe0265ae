/*
 * Renders one item's sales as an HTML table report. onCreate reads the item id, loads the filter
 * from the intent and reloads the data. buildHtml queries a row cursor and a totals cursor, then
 * writes the header, an optional top totals row, the body and the footer through HtmlTableBuilder.
 * It closes both cursors after building the HTML. Cost and profit columns appear only when
 * SyncDeviceMatcher.isDefaultDevice accepts this device. The export, criteria and view-id
 * overrides return false or null here.
 */
package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;

import java.util.Map;

public class ProductSalesActivity extends ReportBaseGridActivity {

	/**
	 * Item id from the "recordid" extra, passed to both sales queries. It is 0 when the intent has
	 * no extras.
	 */
	private long recordId;

	@Override
	public void onReportLink(String linkUri, Map<Integer, String> params) {
		super.onReportLink(linkUri, params);
	}

	@Override
	protected String buildHtml(String title) {
        // The shared filter field is cast to TransactionFilter, the type both sales queries take.
        TransactionFilter filter = (TransactionFilter)this.filter;

		// c1 supplies one row per sale of the item, and c2 the totals that feed the top totals row
		// and the footer.
		Cursor c1 = session.queryItemSales(filter, recordId, company.getUserId());
		Cursor c2 = session.getItemTotals(filter, recordId, company.getUserId());

        // check for device authorization for viewing costs and profits
        boolean showCost;
        // showCost is true only on the device that isDefaultDevice accepts. On any other device it
        // is false.
        if (!SyncDeviceMatcher.isDefaultDevice(this)) {
            SyncDeviceMatcher.isSpecialDevice(this);
            showCost = false;
        } else {
            showCost = true;
        }

		HtmlTableBuilder table = new HtmlTableBuilder(this, company, c1, amountFormat, title);
		table.setTotalsCursor(c2);
        table.addHeaderColumnFull("tranid", "Sale", 1, 3, 2, "trantype", "tnxid");
        table.addHeaderColumnTyped("qty", "Quantity", 1, 5);
        table.addHeaderColumnTyped("taxamt", "Tax", 1, 5);
        table.addHeaderColumnTyped("amount", "Sold", 1, 5);
        // Each *If call takes the same showCost flag. The header, the top totals and the footer
        // therefore add or drop the cost and profit columns together, and the cells stay in line
        // with their headers.
        table.addHeaderColumnTypedIf("cost", "Cost", 7, 5, showCost);
        table.addHeaderColumnTypedIf("profit", "Profit", 7, 5, showCost);
        table.writeHeader(this.filter.getSort1());

        // With more than 10 rows, totals are written above the body as well as in the footer. With
        // 10 rows or fewer, they appear only in the footer.
        if (c1.getCount() > 10) {
            table.addBodyColumn("tranid");
            table.addBodyColumnTyped("qty", "totalqty", 7, 5);
            table.addBodyColumnTyped("taxamt", "totaltaxamt", 7, 5);
            table.addBodyColumnTyped("amount", "totalamount", 7, 5);
            table.addBodyColumnTypedIf("cost", "totalcost", 7, 5, showCost);
            table.addBodyColumnTypedIf("profit", "totalprofit", 7, 5, showCost);
            table.writeTotals();
        }

        table.writeDefaultBody();
        table.addFooterColumn("tranid");
        table.addFooterColumnTyped("qty", "totalqty", 7, 5);
        table.addFooterColumnTyped("taxamt", "totaltaxamt", 7, 5);
        table.addFooterColumnTyped("amount", "totalamount", 7, 5);
        table.addFooterColumnTypedIf("cost", "totalcost", 7, 5, showCost);
        table.addFooterColumnTypedIf("profit", "totalprofit", 7, 5, showCost);
        table.writeFooter();

		// The HTML string is produced before the two cursors handed to the builder are closed.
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
        // Filtering and sorting share the same array resource.
        return this.getHeaderArrayId() ;
    }

    @Override
    protected Integer getHeaderArrayId() {
        return R.array.sort_rpt_itemssold_oneitem_fields;
    }

    @Override
    public void onFilterClick(View view) {

    }

    @Override
    protected boolean writeExcel(String fileName, String title, boolean saveOnly) {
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
