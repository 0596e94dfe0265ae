/*
 * Runs on the background thread generateStatement starts and only hands a ConnectionCheckTask to
 * the activity's main-thread handler.
 */
package com.obtanor.android.mobilebiz.ui;

class StatementDispatcher implements Runnable {
    final CustomerStatementActivity activity;
    final boolean emailMode;

    StatementDispatcher(CustomerStatementActivity activity, boolean emailMode) {
        this.activity = activity;
        this.emailMode = emailMode;
    }

    @Override
    public void run() {
        this.activity.handler.post(new ConnectionCheckTask(this));
    }
}
