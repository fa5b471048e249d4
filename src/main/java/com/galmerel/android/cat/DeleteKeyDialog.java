/*
 * Confirmation dialog for deleting one key from the KeyStore. The constructor does all the setup:
 * it loads the layout, reads the key's info before deletion, and wires both buttons and the
 * checkbox to onClick. OK stays disabled until the checkbox is ticked. OK then deletes the key,
 * toasts the result, dismisses and runs the caller's remover; Cancel only dismisses.
 */
package com.galmerel.android.cat;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

/** 
 * A dialog to warn users before they delete a key in Key List
 */
public class DeleteKeyDialog extends Dialog implements View.OnClickListener {
    /**
     * Field initialisers run after the Dialog constructor, so getContext already returns the
     * context passed to super.
     */
    private KeyStore mKeyStore = new KeyStore(this.getContext());
    
    // to notify caller after a delete attempt
    Runnable remover;
    
    // to fetch key info; the info will be shown to the user for confirmation.
    OtpKey keyinfo;
    
    private int okBtnId;
    private int cancelBtnId;
    private int cbId;
    private long keyIdToDel;

    /** 
     * Build a DeleteKeyDialog.
     * 
     * @param context
     * @param keyIdIn  --  the id of the key to delete
     * @param contentView  --  the layout resource of the dialog
     * @param removerIn  --  an object to be run after trying to delete the key.
     */
    DeleteKeyDialog(Context context, long keyIdIn, int contentView, Runnable removerIn) {
        super(context);

        // Resources used in this dialog
        this.setContentView(contentView);
        this.setTitle(R.string.warning);
        // With no keys stored, the remover runs at once and the rest of setup is skipped, so no
        // click listeners are attached.
        if (mKeyStore.getAllKeys().size() == 0) {
            removerIn.run();
            return;
        }
        this.remover = removerIn;
        // Read before deletion so that the success toast can still show this key's id and label.
        this.keyinfo = mKeyStore.getKeyById(keyIdIn);
        this.okBtnId = android.R.id.button1;
        this.cancelBtnId = android.R.id.button2;
        this.cbId = R.id.continue_checkbox;
        this.keyIdToDel = keyIdIn;

        final View pBtn = this.findViewById(okBtnId);       //positive button
        if (pBtn != null) {
            pBtn.setOnClickListener(this);
            // OK stays disabled until onClick sees the checkbox ticked.
            pBtn.setClickable(false);
            pBtn.setEnabled(false);
        } else {
            Log.e("DeleteKeyDlg", "cannot find OK button.");
        }
        final View nBtn = this.findViewById(cancelBtnId);   //negative button
        if (nBtn != null) {
            nBtn.setOnClickListener(this);
        } else {
            Log.e("DeleteKeyDlg", "cannot find cancel button.");
        }
        // CheckBox receives all click events, too
        final View cb = this.findViewById(cbId);
        if (cb != null) {
            // The checkbox shares this listener, so onClick must tell the three ids apart.
            cb.setOnClickListener(this);
        } else {
            Log.e("DeleteKeyDlg", "cannot find checkbox R.id.continue_checkbox.");
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == this.okBtnId) {
            CharSequence descrip;
            // deleteKey returns whether the delete succeeded, and that choice picks between the
            // info toast and the failure toast.
            if (this.mKeyStore.deleteKey(this.keyIdToDel)) {
                final Resources r = this.getContext().getResources();
                final String descripFmt = r.getString(R.string.key_deleted_info_fmt);
                final Long keyId = this.keyinfo.getKeyId();
                final CharSequence label = this.keyinfo.getLabel();
                // The format receives the Long id first and then the label, in that order.
                descrip = String.format(descripFmt, keyId, label);
                Toast.makeText(this.getContext(), descrip, Toast.LENGTH_SHORT).show();
            } else {
                final Resources r = this.getContext().getResources();
                descrip = r.getString(R.string.key_deleted_failed);
                Toast.makeText(this.getContext(), descrip, Toast.LENGTH_SHORT).show();
            }

            // cleanup from the click; tell caller
            this.dismiss();
            // remover runs after dismiss whether or not the delete succeeded, so the caller is
            // notified either way.
            remover.run();
        } else if (v != null && v.getId() == this.cancelBtnId) {
            // close the dialog
            this.dismiss();
        } else if (v != null && v.getId() == this.cbId) {
            // enable the positive button only when the check-box is checked
            final CheckBox cbView = (CheckBox) v;
            // The button is looked up again because the constructor kept no reference to it;
            // unticking the checkbox disables it again.
            final View okBtn = this.findViewById(okBtnId);
            if (okBtn != null) {
                okBtn.setClickable(cbView.isChecked());
                okBtn.setEnabled(cbView.isChecked());
            }
        }
    }
}
