package com.galmerel.android.cat;

class RefreshTokensTask implements Runnable
{
    final ListTokens context;
    final ListTokens list;

    RefreshTokensTask(ListTokens listtokens, ListTokens listtokens1)
    {
        context = listtokens;
        list = listtokens1;
    }

    @Override
    public void run()
    {
        list.refreshTokens();
    }
}
