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
        final int len = Toast.LENGTH_LONG;
        Toast.makeText(this.dialog.getContext(), this.message, len).show();
    }
}
