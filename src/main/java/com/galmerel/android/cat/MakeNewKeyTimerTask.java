/*
 * Runs on the Timer's own thread and resets static MakeNewKey flags, which every MakeNewKey
 * instance shares.
 */
package com.galmerel.android.cat;

import java.util.TimerTask;

/**
 * Ends the back-press window. A TimerTask runs only once, so the timer is disabled afterwards.
 */
class MakeNewKeyTimerTask extends TimerTask
{
    final MakeNewKey screen;

    MakeNewKeyTimerTask(MakeNewKey screen)
    {
        this.screen = screen;
    }

    @Override
    public void run()
    {
        MakeNewKey.backPressed = false;
        MakeNewKey.exitTimerDisabled = true;
    }
}
