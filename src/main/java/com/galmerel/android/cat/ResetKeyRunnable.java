package com.galmerel.android.cat;

class ResetKeyRunnable implements Runnable {

	final MakeNewKey key;
	
	ResetKeyRunnable(MakeNewKey k)
	{
		key = k;
	}
	
	@Override
	public void run() {
		key.onCancelled();
	}

}
