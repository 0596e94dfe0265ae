/*
 * Shows an explanation of a free-version limit chosen from the start intent's extras, rendered as
 * HTML, and offers cancel from both a menu item and the up arrow.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class GetSubscription extends BaseActivity_ {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result goes to the inherited dialog field, and super.onActivityResult is not
		// called.
		dialog.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);

		setContentView(R.layout.activity_getpro);


		// Display different information depending on the extra parameters
		// the activity was started with.
		String body = "";

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			String trantype = extras.getString("trantype");
			if(AppUtils.isNotBlank(trantype)) {
				// The lowercased label is pluralized by appending "s": a label of "Invoice" yields
				// "Only 5 invoices can be created...".
				String type = AppUtils.getTransactionLabel(this, trantype).toLowerCase();
				body = "Only 5 " + type + "s can be created on this free version. " +
						"If you need create more " + type + "s, please delete from existing ones first. <br/><br/>" +
						"Soon, we will provide a way to do unlimited invoicing.";
			}
			// Checked after trantype, so a "memorized" key replaces the transaction message when
			// both extras are present.
			if (extras.containsKey("memorized")) {
				body = "<b>Recurring Transactions</b> is a great time saver for entering repetitive transactions.<br/><br/>" +
						"This is a limited feature on this free version.<br/><br/>";
			}

			// With extras but neither key, body stays empty and the text view is cleared; with no
			// extras the layout's own text is left alone.
			TextView bodyText = (TextView) findViewById(R.id.text);
			bodyText.setText(Html.fromHtml(body));
			// fromHtml turns the b and br tags into formatting, and LinkMovementMethod makes any
			// links in the text tappable.
			bodyText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Cancel");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item.setIcon(R.drawable.actbar_content_remove);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Cancel item and the up arrow both go to onCancelClick.
		case 1:
			onCancelClick(null);
			break;
		case android.R.id.home:
			onCancelClick(null);
			break;
		}
		return true;
	}

	public void onPlansClick(View view) {
	}
}
