/*
 * Checks connectivity before statement generation: with no network it shows a toast and stops,
 * otherwise it starts PdfStatementTask in the dispatcher's email or preview mode.
 */
package com.obtanor.android.mobilebiz.ui;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

class ConnectionCheckTask implements Runnable {
    final StatementDispatcher dispatcher;

    ConnectionCheckTask(StatementDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        if (!AppUtils.isNetworkConnected(dispatcher.activity.activityContext)) {
            AppUtils.showToast(dispatcher.activity.activityContext,
                    dispatcher.activity.getString(R.string.msg_internet_connection_is_required));
            return;
        }
        // Inner task of the activity, executed on the handler's thread, which is the main thread.
        dispatcher.activity.new PdfStatementTask(dispatcher.emailMode).execute(new Void[0]);
    }
}
