/*
 * onCreate wires OK (button1) and Cancel (button2) to onClick. onStart empties the field and the
 * password on every showing, not only the first, so a reused dialog never returns an earlier
 * entry.
 */
package com.galmerel.android.cat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.shangyoo.dynamicsecret.android.cat.R;

/**
 * A dialog that asks for a key's password. getPassword() is the entered text after OK, and null
 * after Cancel or back.
 */
public class PasswordDialog extends Dialog implements View.OnClickListener
{
    EditText passwordEdit;
    String password;

    public PasswordDialog(Context context)
    {
        super(context);
    }

    String getPassword()
    {
        return password;
    }

    @Override
    public void onClick(View v)
    {
        // Only OK stores the text, which may be empty. Both buttons dismiss the dialog.
        if (v.getId() == android.R.id.button1)
            password = passwordEdit.getEditableText().toString();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_dialog);
        setTitle(R.string.enter_password);
        passwordEdit = (EditText) findViewById(R.id.password_edittext);
        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        passwordEdit.setText("");
        password = null;
    }
}
