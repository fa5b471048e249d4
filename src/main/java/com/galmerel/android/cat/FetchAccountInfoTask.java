/*
 * Background request that posts the server's JSON reply to app.messageHandler as what 1, or an
 * empty what 0 if the request throws any exception.
 */
package com.galmerel.android.cat;

import org.json.JSONObject;

class FetchAccountInfoTask implements Runnable
{
    final UnbindApp app;
    
    FetchAccountInfoTask(UnbindApp app)
    {
        this.app = app;
    }
    
    @Override
    public void run()
    {
        try
        {
            JSONObject result = ServerApi.requestSmsCode(app, app.passport);
            app.messageHandler.obtainMessage(1, result).sendToTarget();
        }
        catch (Exception e)
        {
            app.messageHandler.obtainMessage(0).sendToTarget();
        }
    }
}
