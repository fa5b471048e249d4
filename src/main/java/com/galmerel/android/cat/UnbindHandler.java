/*
 * Receives results for UnbindApp on this handler's thread. What 0 shows a network-failure toast
 * and closes the activity, 1 passes the JSON to handleQueryResult and 2 to handleUnbindResult;
 * these are the codes FetchAccountInfoTask and UnbindTask post.
 */
package com.galmerel.android.cat;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import org.json.JSONObject;

class UnbindHandler extends Handler
{
    final UnbindApp app;
    
    UnbindHandler(UnbindApp app)
    {
        this.app = app;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        JSONObject result = null;
        switch (msg.what)
        {
            case 0:
            Toast.makeText(app, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
            app.finish();
            break;
            
            case 1:
            result = (JSONObject) msg.obj;
            app.handleQueryResult(result);
            break;
            
            case 2:
            result = (JSONObject) msg.obj;
            app.handleUnbindResult(result);
            break;
        }
    }
}
