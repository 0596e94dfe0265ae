/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.obtanor.android.mobilebiz.database;

public class DataException extends Exception {

    public DataException(String msg) {
        super(msg);
    }

}
