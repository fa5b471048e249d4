/*
 * Asks the key server, off the UI thread, for the accounts bound to list.serial; list.handler gets
 * message 2 with the JSON answer, or message 0 on any failure.
 */
package com.galmerel.android.cat;

import org.json.JSONObject;

class AccountFetchTask implements Runnable {

	final AccountList list;
	AccountFetchTask(AccountList list) {
		this.list = list;
	}
	
	@Override
	public void run()
	{
		try
		{
			JSONObject jsonResults = ServerApi.querySerialNumber(list, list.serial);
			
			list.handler.obtainMessage(2,
					jsonResults).sendToTarget();
			
			return;
		} catch (Exception e) { }
		
		list.handler.obtainMessage(0).sendToTarget();
	}
}
