package com.galmerel.android.cat;

class DismissDialogRunnable implements Runnable
{
	final MakeNewKey key;
	
	DismissDialogRunnable(MakeNewKey key)
	{
		this.key = key;
	}
	
	@Override
	public void run()
	{
		key.prog.dismiss();
	}
}
