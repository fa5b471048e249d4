/*
 * Shows a key-exchange error message as a long toast on the AuthCodeDialog's context; onError
 * posts it through rootView.
 */
package com.galmerel.android.cat;

import android.widget.Toast;

class ShowMessageTask implements Runnable {
    final AuthCodeDialog dialog;
    final String message;

     ShowMessageTask(AuthCodeDialog me, String text) {
        this.dialog = me;
        this.message = text;
    }

    @Override
    public void run() {
        Toast.makeText(this.dialog.getContext(), this.message, Toast.LENGTH_LONG).show();
    }
}
