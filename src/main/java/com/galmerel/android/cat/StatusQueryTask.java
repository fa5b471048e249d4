/*
 * Fetches the game list for app.passport and sends the JSON reply to BindingHandler as message 3;
 * any exception sends message 0 instead.
 */
package com.galmerel.android.cat;

import org.json.JSONObject;

class StatusQueryTask implements Runnable {
    final BindingApp app;

    StatusQueryTask(BindingApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        try {
            final JSONObject ret = ServerApi.fetchGameList(app, app.passport);
			app.handler.obtainMessage(3, ret).sendToTarget();
        } catch (Exception e) {
            app.handler.obtainMessage(0).sendToTarget();
        }
    }
}
