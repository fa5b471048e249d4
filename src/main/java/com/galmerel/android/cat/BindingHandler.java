/*
 * Delivers results from the binding background tasks to BindingApp on this handler's thread: code
 * 0 toasts a network error and finishes the app, while 1, 2 and 3 pass the reply on.
 */
package com.galmerel.android.cat;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import org.json.JSONObject;

class BindingHandler extends Handler {
	final BindingApp app;
	BindingHandler(BindingApp app){
		this.app = app;
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: // request failed
			Toast.makeText(app, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
			app.finish();
			break;
		case 1:
			{
				// The cast relies on the sender putting a JSONObject in obj; ServerInfoTask,
				// TokenRequestTask and StatusQueryTask send 1, 3 and 2 this way.
				final JSONObject obj = (JSONObject)msg.obj;
				app.onVerifyResult(obj);
			}
			break;
		case 2:
			{
				final JSONObject obj = (JSONObject)msg.obj;
				app.onBindResult(obj);
			}
			break;
		case 3:
			{
				final JSONObject obj = (JSONObject)msg.obj;
				app.onBindListResult(obj);
			}
			break;

		default:
			break;
		}
	}
}
