package com.galmerel.android.cat;

class ResetKeyRunnable implements Runnable {

	final MakeNewKey key;
	
	ResetKeyRunnable(MakeNewKey key)
	{
		this.key = key;
	}
	
	@Override
	public void run() {
		key.onCancelled();
	}

}
