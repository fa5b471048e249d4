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
            String key = app.fetchKeyData();
            JSONObject result = ServerApi.requestUnbind(app, app.keyName, app.keyLabel, key, app.snCode);
            app.messageHandler.obtainMessage(2, result).sendToTarget();
        }
        catch (Exception e)
        {
            app.messageHandler.obtainMessage(0).sendToTarget();
        }
    }
}
