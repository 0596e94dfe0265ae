package com.obtanor.android.mobilebiz.ui;

import java.util.ArrayList;
import java.util.Date;

/**
 * Date filters come back as resolved ranges, one Date[] per entry. A FilterCriteria whose
 * transaction entity is the vendor.
 */
public interface Filter extends FilterCriteria {

	public String getProcessed();

	public String getStatus();

	public String getUser();

	public String getTranExclude();

	public String getItem();

	public ArrayList<Date[]> getDueDateRanges();

	public ArrayList<Date[]> getTranDateRanges();

	public String getVendor();

}
