/*
 * Lists the accounts for the current key and reloads them each time the screen resumes.
 * fetchAccounts checks connectivity and reads the current or latest key from the key_pref
 * preferences, keeping its display name in serial. It then shows a progress dialog and runs
 * fetchTask on a new thread. onAccountsFetched takes the resulting JSONObject and hands it to
 * populateList, which rebuilds the rows and closes the dialog. Tapping a row opens UnbindApp with
 * that row's name as the passport extra.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountList extends ListActivity {
	/**
	 * Passed to the adapter at creation. onListItemClick reads the tapped name from it by
	 * position.
	 */
	ArrayList passports = new ArrayList();
	String serial;
	public static int pageIndex = 0;
	public static boolean loading = false;
	TokenListAdapter adapter;
	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager 
		  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null;
	}
	public void fetchAccounts()
	{
		if (!isNetworkAvailable())
		{
			Toast.makeText(this, R.string.check_network_connection,
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			SharedPreferences pref = getSharedPreferences("key_pref",
					Activity.MODE_PRIVATE);
			KeyStore keystore = new KeyStore(this);
			OtpKey key = keystore.getCurrentOrLatestKey(pref);
			if (key == null) {
				// without a key there are no accounts, so the screen closes
				finish();
				return;
			}
			this.serial = key.getDisplayName(this);
			Thread thread = new Thread(this.fetchTask);
			// The dialog is stored before the thread starts, so dismissProgress finds it when the
			// result arrives.
			this.progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), false);
			thread.start();
		}
	}
	
	ProgressDialog progressDialog = null;
	Runnable fetchTask = new AccountFetchTask(this);
    Runnable parseTask = new AccountFetchTask(this);
	Handler handler = new AccountListHandler(this);

	/**
	 * Expects the "ok" value to hold JSON array text of names; for example "[\"a\",\"b\"]" gives
	 * rows a and b. If "ok" is missing or its text is not a JSON array, the "failed" value is
	 * shown as a toast instead. A result with neither key leaves the list empty and shows nothing.
	 */
	void populateList(JSONObject result)
	{
		ArrayList<String> localList = new ArrayList<String>();
		// Cleared first so that repeated resumes do not stack duplicate rows.
		this.adapter.clear();
		try
		{
			JSONArray jsonArray = new JSONArray((String) result.get("ok"));
			for(int i=0 ; i< jsonArray.length() ;i++)
			{
				String portName =jsonArray.getString(i);
				localList.add(portName);
			}
		}
		catch (JSONException ex)
		{
			try {
				Toast.makeText(this,
						EditDistance.lookupMessage(this, result.getString("failed")),
						Toast.LENGTH_SHORT).show();
			}
			catch (JSONException ignored) {
				
			}
		}
		finally
		{
			// Runs on success and on failure. It adds whatever names were gathered before any
			// error, refreshes the view and always closes the progress dialog.
			for(String string:localList)
				this.adapter.add(string);
			this.adapter.notifyDataSetChanged();
			dismissProgress();
		}
	}

	void onAccountsFetched(JSONObject result)
	{
		populateList(result);
	}

	void dismissProgress()
	{
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_list);
		adapter = new TokenListAdapter(this, R.layout.account_item, R.id.account_name, R.id.account_icon, passports);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String passport = (String) passports.get(position);
    	Intent intent = new Intent(this,
    			UnbindApp.class);
    	intent.putExtra("passport",passport);
    	startActivity(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate reloads the list each time the screen returns to
		// the foreground.
		this.fetchAccounts();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	
}
