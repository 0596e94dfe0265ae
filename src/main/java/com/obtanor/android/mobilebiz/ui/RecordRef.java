/*
 * Identifies a record by type, id, name and display timestamp, and round-trips through a
 * pipe-separated string so it can be stored as text. open dispatches on type to the matching
 * AppUtils screen.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;

import com.obtanor.android.mobilebiz.database.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordRef {
	
	public String type; 
	public String id; 
	public String name;
	public String date; 
	
	public RecordRef(String type, String id, String name, Date date) {
		this.type = type; 
		this.id = id; 
		this.name = name;
		// kk is the 1-24 hour field, so a time just after midnight prints as 24:05.
		this.date = new SimpleDateFormat("dd/MM/yy kk:mm").format(date);
	}
	
	public RecordRef(String ref) {
		// Expects the four fields that serialize writes; fewer than four throws
		// ArrayIndexOutOfBoundsException.
		String[] data = ref.split("\\|");
		this.type = data[0]; 
		this.id = data[1]; 
		this.name = data[2];
		this.date = data[3];
	}
	
	public void open(Activity activity) {
		if (AppUtils.isNotBlank(id)) {
			// A non-numeric id throws NumberFormatException; a type not listed below opens
			// nothing.
			long id2 = new Long(id);
			if ("customer".equals(type))
				AppUtils.openContactEdit(activity, id2);
			if ("item".equals(type)) 
				AppUtils.openProductView(activity, id2);
			if ("estimate".equals(type)) 
				AppUtils.openCustomerDocument(activity, id2);
			if ("salesorder".equals(type)) 
				AppUtils.openCustomerDocument(activity, id2);
			if ("purchaseorder".equals(type)) 
				AppUtils.openCustomerDocument(activity, id2);
			if ("cashsale".equals(type)) 
				AppUtils.openCustomerDocument(activity, id2);
			if ("invoice".equals(type)) 
				AppUtils.openCustomerDocument(activity, id2);
		}
	}
	
	public String serialize() {
		return type + "|" + id + "|" + name + "|" + date;
	}

}
