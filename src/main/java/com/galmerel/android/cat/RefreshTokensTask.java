/*
 * Runnable that makes the ListTokens screen reload its token rows through refreshTokens.
 */
package com.galmerel.android.cat;

class RefreshTokensTask implements Runnable
{
    final ListTokens context;
    final ListTokens list;

    RefreshTokensTask(ListTokens context, ListTokens list)
    {
        this.context = context;
        this.list = list;
    }

    @Override
    public void run()
    {
        list.refreshTokens();
    }
}
