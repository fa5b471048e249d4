/*
 * Background request for an SMS code for app.passport. The JSON reply goes to BindingHandler as
 * message 1; any exception sends message 0, which toasts and finishes.
 */
package com.galmerel.android.cat;

import org.json.JSONObject;

class ServerInfoTask implements Runnable {
    final BindingApp app;

     ServerInfoTask(BindingApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        try {
            final JSONObject ret = ServerApi.requestSmsCode(app, app.passport);
            app.handler.obtainMessage(1, ret).sendToTarget();
        } catch (Exception e) {
			app.handler.obtainMessage(0).sendToTarget();
        }
    }
}
