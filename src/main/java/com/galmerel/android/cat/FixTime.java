/*
 * Shows the device date together with a corrected time, and adjusts the correction either by hand
 * or from web servers. The correction is an offset in seconds kept through TimeFixPrefs; onResume
 * loads it into hours and minutes and redraws. startSync shows a progress dialog and calls
 * syncTimeFromServers, which starts one thread per URL in time_sync_urls. Each of those threads
 * gets its own slot in a shared Integer array and the same CountDownLatch. An OffsetCollector
 * thread receives the latch, the array and the dialog. Per-server offsets come from
 * getServerTimeOffset through requestServerTimeOffset.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FixTime extends Activity implements TextWatcher, View.OnClickListener {
	TextView dateView;
	TextView timeView;
	Button setTimeButton;
	Button syncButton;
	Date syncDate;
	int hours;
	int minutes;

	/**
	 * A positive value moves the displayed time ahead of the device clock.
	 */
	private int offsetSeconds;
	/**
	 * The instance is created once, so calendar.getTime() returns the moment the activity was
	 * built rather than the current time.
	 */
	final Calendar calendar = Calendar.getInstance();
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimeSetListener(
			this);
	/**
	 * The ids that showDialog passes to onCreateDialog.
	 */
	private static int confirmDialogId = 1;
	private static int timePickerDialogId = 2;
	ProgressDialog progressDialog;

	// Lets the sync tasks query the offset of one server.
	static Integer requestServerTimeOffset(FixTime fixTime, String urlToCheck) {
		return fixTime.getServerTimeOffset(urlToCheck);
	}

	/**
	 * Sends a HEAD request and returns server time minus local time in whole seconds, truncated
	 * toward zero. For example, server 10:00:05.000 against local 10:00:02.400 gives 2600 ms,
	 * which becomes 2. Returns null when the header is missing or cannot be parsed, and on an I/O
	 * error, after posting an error toast.
	 */
	private Integer getServerTimeOffset(String urlToCheck) {
		Integer timeOffset = null;
		try {
			final HttpParams httpParameters = new BasicHttpParams();
			// A connection attempt gives up after 3000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			final HttpClient httpClient = new DefaultHttpClient(httpParameters);
			final HttpUriRequest httpHeadReq = new HttpHead(urlToCheck);
			final HttpResponse resp = httpClient.execute(httpHeadReq);
			// Header name matching in this client ignores case, so this finds the standard Date
			// header.
			final Header dateHeader = resp.getFirstHeader("date");
			if (null != dateHeader) {
				final String dateValue = dateHeader.getValue().trim();
				Log.d("FixTime", "got date string: " + dateValue);
				final Date serverDate = CryptoUtils.parseHttpDate(dateValue);
				if (null != serverDate) {
					final long d1 = serverDate.getTime();
					// Local time is read after the response arrives, so network delay lowers the
					// offset.
					final long d2 = System.currentTimeMillis();
					final long diff1 = d1 - d2;
					timeOffset = (int) (diff1 / 1000);
				} else {
					Log.w("FixTime", "cannot parse date string: " + dateValue);
				}
			}
		} catch (IOException ex) {
			// This runs on a sync worker thread, so the error toast is posted to the UI thread.
			runOnUiThread(new NetworkErrorTask(this));
			return null;
		}
		return timeOffset;
	}

	/**
	 * The date comes from calendar with no offset added, while the time comes from hours and
	 * minutes. loadCurrentTime must therefore run before this method.
	 */
	final void refreshDisplay() {
		String datePart = CryptoUtils.addSecondsAndFormat(calendar.getTime(),
				0, "yyyy年MM月dd日");
		final String timePart = CryptoUtils.twoDigits(this.hours) + " : "
				+ CryptoUtils.twoDigits(this.minutes);
		this.dateView.setText(datePart);
		this.timeView.setText(timePart);
	}

	private void syncTimeFromServers(Dialog dialog) {
		Log.d("FixTime", "check time by HTTP, starting.");
		String[] serversToSyncWith = getResources().getStringArray(R.array.time_sync_urls);
		if (0 == serversToSyncWith.length) {
			runOnUiThread(new NoUrlsToastTask(this));
		} else {
			int sz = serversToSyncWith.length;
			// The latch has one count per server. Each ParallelSyncTask receives its index i, so
			// results land in separate slots of timeDiffs.
			final CountDownLatch signal = new CountDownLatch(sz);
			final Integer[] timeDiffs = new Integer[sz];
			for (int i = 0; i < sz; ++i) {
				Runnable task = new ParallelSyncTask(this, i,
						serversToSyncWith[i], timeDiffs, signal);
				final Thread thread = new Thread(task);
				thread.start();
			}
			// Started after all the worker threads exist. It receives the latch, the server count,
			// the shared array and the progress dialog.
			final Thread collector = new Thread(new OffsetCollector(this,
					signal, sz, timeDiffs, dialog));
			collector.start();
		}
	}

	/**
	 * Stores d2 minus d1 in whole seconds, truncated toward zero. For example, d1 at 12:00:00 and
	 * d2 at 12:01:30.9 store 90.
	 */
	final void applyTimeDifference(Date d1, Date d2) {
		final int diff = (int) ((d2.getTime() - d1.getTime()) / 1000);
		TimeFixPrefs.setTimeFix(this, diff);
	}

	/**
	 * Date normalises overflowing fields. For example, 10:59:50 plus an offset of 15 gives a
	 * seconds value of 65, which rolls over to 11:00:05, so hours becomes 11 and minutes 0.
	 */
	void loadCurrentTime() {
		this.offsetSeconds = TimeFixPrefs.getTimeFix(this);
		Date now = this.calendar.getTime();
		now.setSeconds(now.getSeconds() + this.offsetSeconds);
		this.hours = now.getHours();
		this.minutes = now.getMinutes();
	}

	private void showConfirmDialog() {
		this.showDialog(FixTime.confirmDialogId);
	}

	final void startSync() {
		String msgWorking = this.getResources().getString(
				R.string.web_sync_working);
		// The dialog is created before the sync threads, so the collector receives a live
		// reference to it.
		progressDialog = ProgressDialog.show(this, "", msgWorking, false);
		syncTimeFromServers(this.progressDialog);

	}

	/**
	 * Returns true whenever an active network exists, without checking whether it is connected.
	 */
	final boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == syncButton.getId()) {
			showConfirmDialog();
		}
		// This is a separate if, not an else-if, so each button id is checked on every click.
		if (v.getId() == setTimeButton.getId()) {
			showDialog(FixTime.timePickerDialogId);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fix_time);
		dateView = (TextView) findViewById(R.id.date_text);
		timeView = (TextView) findViewById(R.id.time_text);
		setTimeButton = (Button) findViewById(R.id.set_time_btn);
		setTimeButton.setOnClickListener(this);
		syncButton = (Button) findViewById(R.id.sync_time_btn);
		syncButton.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		if (id == FixTime.confirmDialogId) {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.warn_this_op_need_network);
			builder.setTitle(R.string.network_time_fix_title);
			// The dialog cannot be cancelled, so the user must answer with one of the two buttons.
			builder.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new CancelSyncListener(this))
					.setNegativeButton(R.string.no, new EmptyClickListener(this));
			dialog = builder.create();
		} else if (id == FixTime.timePickerDialogId) {
			// Starts at the loaded corrected hours and minutes, in 24-hour mode.
			dialog = new TimePickerDialog(this, this.timeSetListener,
					this.hours, minutes, true);
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		// Loading comes before drawing, because refreshDisplay reads the hours and minutes this
		// sets.
		loadCurrentTime();
		refreshDisplay();

		super.onResume();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
