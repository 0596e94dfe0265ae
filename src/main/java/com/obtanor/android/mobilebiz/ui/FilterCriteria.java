/*
 * Declares the getters a filter exposes on top of FilterBase: comma-joined field values, a quoted
 * type list, and due and tran date ranges as Date arrays.
 */
package com.obtanor.android.mobilebiz.ui;

import java.util.ArrayList;
import java.util.Date;

public interface FilterCriteria extends FilterBase {
    public String getProcessed();

    public String getStatus();
    public String getUser();

    public String getTranExclude();
    public String getItem();
    public ArrayList<Date[]> getDueDateRanges();

    ArrayList<Date[]> getTranDateRanges();

    String getQuotedTypes();

    String getCustomer();
}
