package com.galmerel.android.cat;

import android.widget.Toast;

class MakeNewKeyToastTask implements Runnable
{
    final MakeNewKey key;

    MakeNewKeyToastTask(MakeNewKey key)
    {
        this.key = key;
    }

    @Override
    public void run()
    {
        Toast.makeText(key, key.save_msg, Toast.LENGTH_LONG).show();
    }
}
