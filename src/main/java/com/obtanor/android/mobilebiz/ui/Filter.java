package com.obtanor.android.mobilebiz.ui;

import java.util.ArrayList;
import java.util.Date;

/**
 * Date filters come back as resolved ranges, one Date[] per entry.
 */
public interface Filter extends FilterBase {

	public String getProcessed();

	public String getStatus();

	public String getUser();

	public String getTranExclude();

	public String getItem();

	public ArrayList<Date[]> getDueDateRanges();

	public ArrayList<Date[]> getTranDateRanges();

	public String getVendor();

}
