/*
 * Runs on the UI thread for AuthCodeDialog.onKeyReceived: it inserts the received key under its
 * serial number into a new KeyStore.
 */
package com.galmerel.android.cat;

import android.content.Context;

class SaveKeyTask implements Runnable {
    final AuthCodeDialog dialog;
    final Context context;
    final String keyName;
    final byte[] key;

    SaveKeyTask(AuthCodeDialog dialog, Context context, String keyName, byte[] key) {
        this.dialog = dialog;
        this.context = context;
        this.keyName = keyName;
        this.key = key;
    }

    @Override
    public void run() {
        final KeyStore keyStore = new KeyStore(context);
        final long id = keyStore.insertKey(keyName, key);
        // -1 marks a failed insert; in that case the dialog is not marked as saved.
        if (id != -1) {
            dialog.markSaved(id, keyName);
        }
    }
}
