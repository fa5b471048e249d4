/*
 * Posted by AuthCodeDialog.onExchangeDone. On the UI thread it closes the progress dialog, reports
 * the result, then closes the auth-code dialog.
 */
package com.galmerel.android.cat;

class DismissDialogTask implements Runnable {
     final AuthCodeDialog dialog;
	
     DismissDialogTask(AuthCodeDialog me) {
        this.dialog = me;
    }

    @Override
    public void run() {
        // Dismiss the progress dialog first, then report the result.
        this.dialog.progressDialog.dismiss();
        this.dialog.reportResult();
        this.dialog.dismiss();
    }
}
