/*
 * Confirmation dialog whose OK button stays disabled until the continue checkbox is ticked. OK
 * closes the dialog and then runs onConfirm, while cancel only closes it. The layout is expected
 * to contain button1, button2 and continue_checkbox; any view that is missing is logged and left
 * unwired.
 */
package com.galmerel.android.cat;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.shangyoo.dynamicsecret.android.cat.R;

public class WarningDialog extends Dialog implements View.OnClickListener
{
    private int okButtonId;
    private int cancelButtonId;
    private int checkboxId;
    /**
     * Runs once per OK click, after dismiss.
     */
    Runnable onConfirm;
    
    public WarningDialog(Context context, int layoutId, Runnable onConfirm)
    {
        super(context);
        setContentView(layoutId);
        setTitle(R.string.warning);
        this.onConfirm = onConfirm;
        okButtonId = android.R.id.button1;
        cancelButtonId = android.R.id.button2;
        checkboxId = R.id.continue_checkbox;
        View v = findViewById(okButtonId);
        if (v != null)
        {
            v.setOnClickListener(this);
            // Disabled here, so the checkbox has to be ticked before OK does anything.
            v.setClickable(false);
            v.setEnabled(false);
        }
        else
        {
            Log.e("WarningDlg", "cannot find OK button.");
        }
        v = findViewById(cancelButtonId);
        if (v != null)
            v.setOnClickListener(this);
        else
            Log.e("WarningDlg", "cannot find cancel button.");
        v = findViewById(checkboxId);
        if (v != null)
            v.setOnClickListener(this);
        else
            Log.e("WarningDlg", "cannot find checkbox R.id.continue_checkbox.");
    }
    
    @Override
    public void onClick(View v)
    {
        if (v != null && v.getId() == okButtonId)
        {
            // dismiss comes first, so onConfirm runs with this dialog already closing.
            dismiss();
            onConfirm.run();
        }
        else if (v != null && v.getId() == cancelButtonId)
        {
            dismiss();
        }
        else if (v != null && v.getId() == checkboxId)
        {
            // OK follows the checkbox state, so unticking disables it again.
            CheckBox check = (CheckBox) v;
            boolean checked = check.isChecked();
            View okButton = findViewById(okButtonId);
            if (okButton != null)
            {
                okButton.setClickable(checked);
                okButton.setEnabled(checked);
            }
        }
    }
}
