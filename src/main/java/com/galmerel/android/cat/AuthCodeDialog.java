/*
 * Collects an authentication code and, on OK, starts a DownloadKeyWorker with a cancelable
 * progress dialog showing. The worker reports back through the KeyExchangeCallback methods, and
 * each callback posts a task to rootView. That way key saving (SaveKeyTask), error toasts
 * (ShowMessageTask) and closing (DismissDialogTask) all run on the thread that owns the views.
 * Cancelling the progress dialog cancels the worker. onCreate must find the OK button, the edit
 * field and the content root, or the dialog dismisses itself.
 */
package com.galmerel.android.cat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

/**
 * A dialog that lets the user enter an authentication code and downloads
 * the key for it. The dialog will be closed after the key is successfully
 * retrieved.
 */
public class AuthCodeDialog extends SaveKeyDialog implements
        DialogInterface.OnCancelListener, TextWatcher, View.OnClickListener, KeyExchangeCallback {
    EditText authCodeEdit;  // secret field where user enter a secret or auth code
    private Button okButton;      // OK button

    NetworkKeyExchanger worker = null;          // the worker thread
    ProgressDialog progressDialog = null;       // the ProgressDialog for network transfer

    /**
     * A random view used to post asynchronous task.  It must
     * be non-null to prevent "null pointer" exception.
     */
    View rootView;

    /**
     * Creates a dialog for user to enter authentication code.
     *
     * @param context    current context, it can be Activity, Dialog,
     *                   or many others.
     * @param listener   the listener handed to the base dialog.
     */
    public AuthCodeDialog(Context context, DialogResultListener listener) {
        // Views are not looked up here; onCreate does that, and every callback below relies on the
        // rootView it sets.
        super(context, listener);
    }

    @Override
    public void onExchangeDone() {
        // Posting through rootView runs DismissDialogTask on the UI thread, whatever thread the
        // exchanger calls back from.
        this.rootView.post(new DismissDialogTask(this));
    }

    @Override
    public final void onError(String message) {
        // Final so the error path cannot be overridden; the message is shown by ShowMessageTask on
        // the UI thread.
        this.rootView.post(new ShowMessageTask(this, message));
    }

    @Override
    public void onKeyReceived(String serialNum, byte[] newKey) {
        final Context c = this.getContext();
        // The context is captured now so that SaveKeyTask can open the KeyStore when the posted
        // task runs later.
        this.rootView.post(new SaveKeyTask(this, c, serialNum, newKey));
    }

    @Override
    public void afterTextChanged(Editable s) {
        // When text length is 0, the OK button will be unavailable;
        // When text length > 0, the OK button will turn available.
        final String text = this.authCodeEdit.getEditableText().toString().trim();
        // Trimmed, so input of only spaces keeps OK disabled; onClick trims the same way, so OK is
        // never enabled for text that onClick then treats as empty.
        final boolean enable = text.length() > 0;
        this.okButton.setClickable(enable);
        this.okButton.setEnabled(enable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a cancel of the progress dialog matters here; it was shown with this as its cancel
        // listener, so backing out of it stops the running download.
        if (dialog == this.progressDialog) {
            this.worker.cancel();
        }
    }

    public void onClick(View v) {
        // Buttons are matched by id rather than by reference.
        if (this.okButton.getId() == v.getId()) {
            // the authentication code field contains valid content,
            // we start network connection to retrieve new OTP key.
            final String authCode = this.authCodeEdit.getEditableText().toString().trim();
            if (authCode.length() == 0) {
                // do nothing if authCode string is empty.
            } else if (this.worker != null) {
                Log.w("EnterAuthCodeDlg", "worker is not null!.");
            } else {
                final Resources resx = this.getContext().getResources();
                // This dialog is passed as the callback, so the results come back through
                // onKeyReceived, onError and onExchangeDone.
                this.worker = new DownloadKeyWorker(this.getContext(), authCode, this);
                this.worker.start();
                final String title = resx.getString(R.string.network_exchange_key_title);
                final String msg = resx.getString(R.string.network_exchange_key_msg);
                // Indeterminate and cancelable, with this as the OnCancelListener, so a cancel is
                // routed to onCancel.
                this.progressDialog = ProgressDialog.show(this.getContext(), title, msg,
                        true, true, this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.key_auth_code_dialog);
        setTitle(R.string.auth_dialog_title);		// set the dialog title
    	
    	this.okButton = (Button) this.findViewById(R.id.buttonOK);
        if (this.okButton != null) {
            this.okButton.setOnClickListener(this);
            // OK starts out disabled, and afterTextChanged enables it once the field holds
            // non-blank text.
            this.okButton.setClickable(false);
            this.okButton.setEnabled(false);
            
            this.authCodeEdit = (EditText)this.findViewById(R.id.auth_code);
            if (this.authCodeEdit == null) {
                Log.e("EnterAuthCodeDlg", "cannot find R.id.auth_code.");
                Toast.makeText(this.getContext(), "cannot find R.id.auth_code.", Toast.LENGTH_SHORT).show();
                this.dismiss();
            } else {
                this.authCodeEdit.addTextChangedListener(this);
                // rootView is only set here, and all callbacks post through it, so a failed lookup
                // dismisses the dialog rather than leave it unusable.
                this.rootView = this.findViewById(android.R.id.content);
                if (this.rootView == null) {
                    Log.e("EnterAuthCodeDlg", "cannot find the root view by id android.R.id.content.");
                    Toast.makeText(this.getContext(),
                            "cannot find the root view by id android.R.id.content.",
                            Toast.LENGTH_SHORT).show();
                    this.dismiss();
                }
            }
        } else {
            Log.e("EnterAuthCodeDlg", "cannot find OK button.");
            Toast.makeText(this.getContext(), "cannot find OK button", Toast.LENGTH_SHORT).show();
            this.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reset the following variables.
        this.worker = null;
        // Clearing worker above lets a reopened dialog start a new download; selecting the whole
        // field means typing replaces the previous code.
        this.authCodeEdit.selectAll();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	
    }
}
