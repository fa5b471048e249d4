/*
 * Routes results posted from worker code to the AccountList activity on this handler's thread.
 * What 0 shows a network-failure toast and closes the activity, 1 passes the JSON to populateList,
 * and 2 passes it to onAccountsFetched.
 */
package com.galmerel.android.cat;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import org.json.JSONObject;

class AccountListHandler extends Handler
{
    final AccountList list;
    
    AccountListHandler(AccountList list)
    {
        this.list = list;
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        JSONObject result = null;
        // Any other what code is ignored.
        switch (msg.what)
        {
            case 0:
            Toast.makeText(list, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
            list.finish();
            break;
            
            case 1:
            result = (JSONObject) msg.obj;
            list.populateList(result);
            break;
            
            case 2:
            result = (JSONObject) msg.obj;
            list.onAccountsFetched(result);
            break;
        }
    }
}
