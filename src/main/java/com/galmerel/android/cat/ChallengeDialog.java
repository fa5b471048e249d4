/*
 * Lets the user type a challenge string, with OK disabled while the trimmed text is empty. OK
 * stores the trimmed text in challenge and dismisses; Cancel only dismisses. onStart clears both
 * the field and challenge each time the dialog is shown. So a caller reading getChallengeBytes
 * after dismissal gets null if the user cancelled.
 */
package com.galmerel.android.cat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.UnsupportedEncodingException;

/**
 * A dialog that lets the user enter a challenge string.
 */
public class ChallengeDialog extends Dialog implements TextWatcher, View.OnClickListener {
    /** A GUI reference to challenge string. */
    TextView challengeEdit;
    /**
     * Set only by OK, so it stays null after a cancel or before any OK; getChallengeBytes passes
     * that null on.
     */
    String challenge;

    /** A GUI reference to OK button. */
    int okButtonId;
    /**
     * The button ids are the platform's button1 and button2, set in the constructor, so the layout
     * must use those ids.
     */
    int cancelButtonId;
    View okButton;
    View cancelButton;

    /**
     * Creates an instance of <code>ChallengeDialog</code>.
     *
     * @param context  the parent context
     */
    ChallengeDialog(Context context) {
        super( context );
        this.okButtonId = android.R.id.button1;
        this.cancelButtonId = android.R.id.button2;
    }

    /** @return the user-supplied challenge we stored, or <code>null</code> */
    public byte[] getChallengeBytes() {
        byte[] bytes = null;
        if (this.challenge != null) {
            try {
                // UTF-8 is a charset every Java platform must support, so the null return from the
                // catch is not expected here.
                bytes = this.challenge.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                // do nothing, just return a null pointer.
            }
        }

        return bytes;
    }

    public void afterTextChanged(Editable s) {
        final String text = this.challengeEdit.getEditableText().toString().trim();
        final boolean enable = text.length() > 0;
        //
        // When text length is 0, the OK button will be unavailable;
        // When text length > 0, the OK button will turn available.
        //
        if (this.okButton != null) {
            // okButton is null if onCreate found no OK button, hence the check.
            this.okButton.setClickable(enable);
            this.okButton.setEnabled(enable);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	// Do nothing
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == this.okButtonId) {
            // Trimmed to match the enabling check, for example "  abc " is stored as "abc".
            this.challenge = this.challengeEdit.getEditableText().toString().trim();
            this.dismiss();
        } else if (v.getId() == this.cancelButtonId) {
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// 去掉窗口title
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request comes first because window features cannot be requested once
        // content has been added.
        setContentView(R.layout.challenge_dialog);
        this.challengeEdit = (TextView) this.findViewById(R.id.challenge_edittext);
    	
        final View okButton = this.findViewById(this.okButtonId);
        final View cancelButton = this.findViewById(this.cancelButtonId);
        if (okButton != null) {
            okButton.setOnClickListener(this);
            okButton.setClickable(false);
            okButton.setEnabled(false);
            this.okButton = okButton;
            cancelButton.setOnClickListener(this);
            cancelButton.setClickable(true);
            cancelButton.setEnabled(true);
            this.cancelButton = cancelButton;
            // afterTextChanged and onClick both read challengeEdit, so without it the dialog
            // dismisses itself.
            if (this.challengeEdit == null) {
                Log.e("EnterChallengeDlg", "R.id.challenge_edittext not found.");
                this.dismiss();
            } else {
                this.challengeEdit.addTextChangedListener(this);
            }
        } else {
            Log.e("EnterChallengeDlg", "cannot find OK button.");
            this.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Guarded because onCreate may have dismissed the dialog without finding the field.
        if (this.challengeEdit != null) {
            this.challengeEdit.setText("");
        }
        this.challenge = null;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	// do nothing
    }
}
