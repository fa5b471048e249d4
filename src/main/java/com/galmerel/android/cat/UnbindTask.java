/*
 * Background unbind request: gets an OTP from fetchOtp and sends it with passport, serial and
 * smsCode. It then posts the JSON reply as what 2, or what 0 if any step throws.
 */
package com.galmerel.android.cat;

import org.json.JSONObject;

class UnbindTask implements Runnable
{
    final UnbindApp app;
    
    UnbindTask(UnbindApp app)
    {
        this.app = app;
    }
    
    @Override
    public void run()
    {
        try
        {
            String otp = app.fetchOtp();
            JSONObject result = ServerApi.requestUnbind(app, app.passport, app.serial, otp, app.smsCode);
            app.messageHandler.obtainMessage(2, result).sendToTarget();
        }
        catch (Exception e)
        {
            app.messageHandler.obtainMessage(0).sendToTarget();
        }
    }
}
