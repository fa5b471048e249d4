/*
 * Obtains a new key, using a typed form or not depending on the make_key_view boolean resource.
 * onCreate either shows the form or help dialog 4, then calls startWorker, which starts a
 * DownloadKeyWorker without a code. The form's button starts one with the typed numeric code. The
 * worker field marks a running exchange: both start paths refuse to begin while it is set, and
 * onExchangeDone clears it. onKeyReceived stores the key in KeyStore, shows a saved message and
 * finishes. Errors and failures are posted back to the UI thread.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.util.Timer;
import java.util.TimerTask;

public class MakeNewKey extends Activity implements View.OnClickListener, DialogResultListener,KeyExchangeCallback
{
  private boolean makeKeyView = false;
  

  /**
   * Non-null while an exchange runs, and reset to null by onExchangeDone.
   */
  NetworkKeyExchanger worker = null;
  
  private EditText content;
  
  private Button button;
  ProgressDialog prog = null;
  Timer exitTimer = new Timer();
	TimerTask exitTimerTask = new MakeNewKeyTimerTask(this);

	/**
	 * These fields are static, so their values outlive this activity instance.
	 */
	static Boolean backPressed = false;
	static Boolean exitTimerDisabled = false;
  @Override
  public void onExchangeDone()
  {
    this.worker = null;
  }
  String savedMessage;
  /**
   * Uses the display name when it is non-empty; otherwise the no-name format receives the key id,
   * so id 12 with an empty name formats 12. After posting the toast, onResult(true) finishes the
   * activity.
   */
  public void showSavedMessage(long keyId, String displayName)
  {
    if ((displayName != null) && (displayName.length() > 0))
    {
      String displayFmt = getResources().getString(R.string.key_saved_msg_fmt);
      this.savedMessage = String.format(displayFmt, displayName);
    }
    else
    {
      this.savedMessage = String.format(getResources().getString(R.string.key_saved_msg_fmt_no_name), keyId);
    }
    
    // savedMessage is set before the toast task is posted.
    runOnUiThread(new MakeNewKeyToastTask(this));
    onResult(true);
  }

  @Override
  public void onError(String message)
  {
    runOnUiThread(new DismissAndToastRunnable(this, message));
  }
  
  @Override
  public void onKeyReceived(String serialNum, byte[] keyBytes)
  {
    KeyStore store = new KeyStore(this);
    // A result of -1 skips the saved message, so the activity does not finish. The progress dialog
    // is still dismissed.
    long dbId = store.insertKey(serialNum, keyBytes);
    if (dbId != -1L) {
      showSavedMessage(dbId, serialNum);
    }
    if (this.prog != null)
    {
      runOnUiThread(new DismissDialogRunnable(this));
    }
  }
  
  @Override
  public void onResult(boolean success)
  {
    // Success finishes the activity; failure posts ResetKeyRunnable to the UI thread.
    if (success) {
      finish();
    } else {
      runOnUiThread(new ResetKeyRunnable(this));
    }
  }


  public void startWorker()
  {
    if (this.worker != null)
    {
      Log.w("MakeNewKey", "worker is not null!.");
      return;
    }
    this.worker = new DownloadKeyWorker(this, null, this);
    
    this.worker.start();
    // The dialog is stored in prog, which onKeyReceived checks before posting its dismissal.
    this.prog = ProgressDialog.show(this, "", getString(R.string.loading), false);
  }
  
  void onCancelled()
  {
    showDialog(1);
  }

  void showAuthCodeDialog()
  {
    showDialog(2);
  }
  
  void showHandshakeDialog()
  {
    showDialog(3);
  }
  
  @Override
  public void onClick(View v)
  {
    if (this.button.getId() == v.getId())
    {
      String key = this.content.getEditableText().toString().trim();
      if (key.length() == 0)
      {
        return;
      }
      try
      {
        // Parsing only validates the input. A value must fit in an int, so "12345678901" is
        // rejected, while "-5" passes.
        Integer.parseInt(key);
      }
      catch (NumberFormatException ex)
      {
        Toast.makeText(this, R.string.only_num_valid, Toast.LENGTH_LONG).show();
        return;
      }
      if (this.worker != null)
      {
        Log.w("MakeNewKey", "worker is not null!.");
        return;
      }
      this.worker = new DownloadKeyWorker(this, key, this);
      
      this.worker.start();
      this.prog = ProgressDialog.show(this, "", getString(R.string.loading), false);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Resources r = getResources();
    this.makeKeyView = r.getBoolean(R.bool.make_key_view);	
    if (this.makeKeyView)
    {
      setContentView(R.layout.make_new_key);
      this.content = (EditText) findViewById(R.id.new_key_code);
      this.button = (Button) findViewById(R.id.new_key_btn);
      this.button.setOnClickListener(this);
    }
    else
    {
      showDialog(4);
    }
    // startWorker runs in both modes, so an exchange without a code starts at creation.
    startWorker();
  }
  
  /**
   * Ids 1 to 4 each build their own dialog. Ids 2 and 3 are shown by showAuthCodeDialog and
   * showHandshakeDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog ret = null;
    AlertDialog.Builder builder;
    if (id == 4)
    {
      // The message inserts the key_web_site string into the help format. The OK button and
      // cancelling each have their own listener.
      builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.help_before_download_dlg_title);
      Resources r = getResources();
      String tpl = r.getString(R.string.help_before_download_dlg_content_fmt);
      String url = r.getString(R.string.key_web_site);
      String msg = String.format(tpl, url);
      builder.setMessage(msg);
      builder.setCancelable(true);
      builder.setPositiveButton(android.R.string.ok, new MakeNewKeyConfirmListener(this));
      
      builder.setOnCancelListener(new MakeNewKeyCancelListener(this));
      ret = builder.create();
    }
    else if (id == 1)
    {
      builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.new_key_method_dlg_title);
      builder.setItems(R.array.new_key_method_names, new MakeNewKeyItemListener(this));
      
      builder.setCancelable(true);
      builder.setOnCancelListener(new CancelFinishListener(this));
      ret = builder.create();
    }
    else if (id == 2)
    {
      ret = new AuthCodeDialog(this, this);
      ret.setOnCancelListener(new CancelKeyListener(this));
    }
    else if (id == 3)
    {
      ret = new OfflineHandshakeDialog(this, this);
      ret.setOnCancelListener(new CancelResetListener(this));
    }
    return ret;
  }
  

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The first Back shows a prompt and, unless disabled, schedules exitTimerTask after
			// 2000 ms. The second Back finishes, opens the home screen and kills the process.
			// super.onKeyDown is skipped for Back, so the default close does not happen.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (!backPressed) {
					backPressed = true;
					Toast.makeText(this, R.string.prompt_exit,
							Toast.LENGTH_LONG).show();
					if (!exitTimerDisabled) {
						exitTimer.schedule(exitTimerTask, 2000);
					}
				}
				else {
					finish();
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
	            return false;
	        }

	        return super.onKeyDown(keyCode, event);
	    }
  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the timer discards any pending exitTimerTask and ends the timer's thread.
    exitTimer.cancel();
    super.onDestroy();
  }
  
}
