/*
 * Lets sync code obtain a Context, report messages and errors, and ask for a refresh.
 */
package com.obtanor.android.mobilebiz.core;

import android.content.Context;

public interface SyncCallback {

    Context getContext();
    
    void showMessage(String message, Integer interval);
    
    void showError(String message, Integer interval);
    
    void refresh();
}
