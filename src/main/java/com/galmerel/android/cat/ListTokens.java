/*
 * Lists every stored key in a single-choice list under a toolbar. Tapping a row makes that key
 * current in the key_pref preferences and closes the screen. refreshTokens runs on each onStart:
 * it reloads all keys from KeyStore, keeps the highlighted row's key or falls back to the
 * current-or-latest key, and checks that key's row. The activity registers as a KeyStore listener
 * in onCreate and unregisters in onDestroy, and onKeyChanged posts refresh or delete work to the
 * UI thread. A row's context menu opens ShowTokenDetails, and the options menu opens MakeNewKey.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.util.ArrayList;

public class ListTokens extends AppCompatActivity implements View.OnClickListener,
		KeyStoreListener {
	ListView listView;
	ArrayAdapter<OtpKey> adapter;
	Button button;
	private AdapterView.OnItemClickListener itemClickListener = new ListItemClickListener(
			this);

	/**
	 * Writes the tapped key's id to the same key_pref file that other screens read through
	 * getCurrentOrLatestKey, then closes.
	 */
	final void onTokenItemClick(ListView list, View view, int position, long id) {
		OtpKey key = this.adapter.getItem(position);
		long keyId = key.getKeyId();
		SharedPreferences prefs = getSharedPreferences("key_pref",
				Activity.MODE_PRIVATE);
		KeyStore.setCurrentKeyId(prefs, keyId);
		this.finish();
	}

	/**
	 * Finds the row by a linear search on key id; for example, id 7 at position 2 checks row 2. An
	 * id of -1, or one not in the list, checks nothing and disables the button.
	 */
	void selectKey(long keyId) {
		boolean buttonEnabled = false;
		int selectedPosition = -1;
		int count = this.adapter.getCount();
		for (int i = 0; i < count; i++) {
			OtpKey key = this.adapter.getItem(i);
			if (key.getKeyId() == keyId) {
				selectedPosition = i;
				break;
			}
		}
		if (selectedPosition >= 0) {
			this.listView.setItemChecked(selectedPosition, true);
			buttonEnabled = true;
		}
		if (this.button != null) {
			this.button.setEnabled(buttonEnabled);
		}
	}

	void refreshTokens() {
		KeyStore store = new KeyStore(ListTokens.this);
		ArrayList<OtpKey> keys = store.getAllKeys();
		// An empty store opens MakeNewKey, but the refresh still runs and leaves the list empty.
		if(keys.size()==0){
		 startActivity(new Intent(this, MakeNewKey.class));
		}
		SharedPreferences pref;
		long selectedKeyId = -1;
		{
			// The list reports -1 when no row is highlighted, as in touch mode, which leads to the
			// preference fallback below.
			int curPos = this.listView.getSelectedItemPosition();
			if (curPos >= 0) {
				OtpKey currentKey = this.adapter.getItem(curPos);
				selectedKeyId = currentKey.getKeyId();
			}
		}
		if (selectedKeyId < 0) {
			pref = getSharedPreferences("key_pref",
					Activity.MODE_PRIVATE);
			OtpKey key = null;
			try {
				key = store.getCurrentOrLatestKey(pref);
			} catch (SQLException ex) {
				// After a database error the key stays null, so selectedKeyId remains -1.
				CryptoUtils.showDbError(this, ex);
			}
			if (key != null) {
				selectedKeyId = key.getKeyId();
			}
		}

		try {
			ArrayList<OtpKey> allKeys = store.getAllKeys();
			// The clear happens only after getAllKeys returns. If getAllKeys throws, the old rows
			// stay.
			this.adapter.clear();
			for (OtpKey key : allKeys) {
				this.adapter.add(key);
			}
		} catch (SQLException ex) {
			CryptoUtils.showDbError(this, ex);
		}
		// Selection is applied after the refill, because row positions may have changed.
		this.selectKey(selectedKeyId);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (item.getItemId() == R.id.details) {
			OtpKey key = this.adapter.getItem(info.position);
			Intent intent = new Intent(this, ShowTokenDetails.class);
			intent.putExtra("com.yoo_e.android.cat.key_id", key.getKeyId());
			startActivity(intent);
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// KeyStore.addListener is static, so this registration must be paired with removeListener
		// in onDestroy.
		KeyStore.addListener(this);
		this.setContentView(R.layout.token_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.token_list);

		final ListView list = (ListView) findViewById(R.id.token_list_view);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.adapter = new ArrayAdapter<OtpKey>(this,	
				android.R.layout.simple_list_item_single_choice);
		list.setAdapter(this.adapter);
		list.setOnItemClickListener(this.itemClickListener);
		this.listView = list;
		// A long press on a row opens the token_list_context menu.
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.token_list_context, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.token_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		KeyStore.removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id._new) {
			startActivity(new Intent(this, MakeNewKey.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshing on every start shows keys added while another screen was open.
		this.refreshTokens();
	}

	@Override
	public void onKeyChanged(int op, long keyId) {
		if (op == 1 || op == 2
				|| op == 4) {
			runOnUiThread(new RefreshTokensTask(this, this));
		} else if (op == 3) {
			runOnUiThread(new DeleteTokenTask(this, this, keyId));
		}
	}

}
