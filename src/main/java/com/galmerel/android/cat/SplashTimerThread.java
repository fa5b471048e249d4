/*
 * Waits out the splash in 100 ms steps until splashTime is reached or keepWaiting turns false,
 * then opens the OTP screen. With splashTime 2000 that is about 20 steps.
 */
package com.galmerel.android.cat;

class SplashTimerThread extends Thread
{
    final SplashScreen screen;
    
    SplashTimerThread(SplashScreen screen)
    {
        this.screen = screen;
    }
    
    @Override
    public void run()
    {
        int timeSlept = 0;
        try
        {
            while (screen.keepWaiting && timeSlept < screen.splashTime)
            {
                sleep(100L);
                // time only counts while the splash is still active
                if (screen.keepWaiting)
                    timeSlept += 100;
            }
        }
        catch (InterruptedException e)
        {
            return;
        }
        finally
        {
            // The finally block also runs after an interrupt, so openOtpScreen is reached on every
            // exit.
            screen.openOtpScreen();
        }
    }
}
