/*
 * Shows screen.savedMessage as a long toast. The message is read when the task runs, not when the
 * task is built.
 */
package com.galmerel.android.cat;

import android.widget.Toast;

class MakeNewKeyToastTask implements Runnable
{
    final MakeNewKey screen;

    MakeNewKeyToastTask(MakeNewKey screen)
    {
        this.screen = screen;
    }

    @Override
    public void run()
    {
        Toast.makeText(screen, screen.savedMessage, Toast.LENGTH_LONG).show();
    }
}
