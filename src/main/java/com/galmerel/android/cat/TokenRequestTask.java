/*
 * Background bind request: it gets a one-time password from BindingApp and sends it with the
 * passport, device id, SMS code and token. The JSON reply goes to BindingHandler as message 2.
 */
package com.galmerel.android.cat;

import org.json.JSONObject;

class TokenRequestTask implements Runnable {
    final BindingApp app;

    TokenRequestTask (BindingApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        try {
        	// fetchOtp is inside the try, so its failure is also reported as message 0.
        	String otp = app.fetchOtp();
        	final JSONObject ret = ServerApi.requestBind(app,app.passport,app.deviceId, otp,app.smsCode,app.token);
            app.handler.obtainMessage(2, ret).sendToTarget();
        } catch (Exception e) {
            app.handler.obtainMessage(0).sendToTarget();
        }
    }
}
