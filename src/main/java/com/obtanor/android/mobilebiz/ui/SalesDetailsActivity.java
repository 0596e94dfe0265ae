package com.obtanor.android.mobilebiz.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.Calendar;

/**
 * Details tab of a document in SalesViewActivity: number, addresses, terms, project, memo, the
 * amounts that make up the total, its custom fields and who created and last changed it. The
 * document id comes from the "transaction" extra.
 */
public class SalesDetailsActivity extends BaseActivity {

    private long transactionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_details);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            transactionId = extras.getLong("transaction");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so edits made from the other tabs show here.
        loadDetails();
    }

    private void loadDetails() {
        Cursor c = session.queryTransactionDetails(transactionId);
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        String type = AppUtils.getStringColumn(c, "trantype");
        setText(R.id.details_tranid, AppUtils.getStringColumn(c, "tranid"));
        setText(R.id.details_billto, AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, "billaddress")));
        setText(R.id.details_shipto, AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, "shipaddress")));

        // Terms show their name, or the day count when no named term is set.
        String terms = AppUtils.getStringColumn(c, "t_name");
        if (AppUtils.isBlank(terms)) {
            String days = AppUtils.getStringColumn(c, "trantermdays");
            terms = AppUtils.isBlank(days) ? getString(R.string.notset) : days + " " + getString(R.string.days);
        }
        setText(R.id.details_terms, terms);
        setText(R.id.details_project, AppUtils.getStringColumn(c, "pr_name"));
        setText(R.id.details_memo, AppUtils.getStringColumn(c, "tranmemo"));

        setAmount(R.id.details_subtotal, AppUtils.getDoubleColumn(c, "trangrossamt"));
        setAmount(R.id.details_discount, AppUtils.getDoubleColumn(c, "trandiscount"));
        setAmount(R.id.details_shipping, AppUtils.getDoubleColumn(c, "transhipamt"));
        setAmount(R.id.details_tax1, AppUtils.getDoubleColumn(c, "trantaxamt"));
        setAmount(R.id.details_tax2, AppUtils.getDoubleColumn(c, "trantax2amt"));
        setAmount(R.id.details_total, AppUtils.getDoubleColumn(c, "tranamount"));

        setText(R.id.details_createdby, AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, "CREATEDBY")) + " "
                + formatCalendar(AppUtils.getDateCalendarColumn(c, "datecreated")));
        setText(R.id.details_lastupdatedby, AppUtils.trimOrEmpty(AppUtils.getStringColumn(c, "LASTUPDATEDBY")) + " "
                + formatCalendar(AppUtils.getDateCalendarColumn(c, "lastupdated")));
        c.close();

        // Body custom fields of this document type.
        AppUtils.showCustomFields(this, transactionId, type, 1, session, decimalFormat, company);
    }

    private String formatCalendar(Calendar cal) {
        return cal != null ? AppUtils.formatDate(company, cal.getTime()) : "";
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(AppUtils.isBlank(text) ? getString(R.string.none) : text);
    }

    private void setAmount(int id, double amount) {
        ((TextView) findViewById(id)).setText(decimalFormat.format(amount));
    }
}
