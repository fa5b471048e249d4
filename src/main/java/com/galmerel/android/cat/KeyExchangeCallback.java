package com.galmerel.android.cat;

/**
 * Gives callback to activity on completion of network operation(s)
 */
interface KeyExchangeCallback
{
	/**
	 * Called when the key exchange finishes
	 */
	public void onExchangeDone();
	
	/**
	 * Called when a network or logical error occurs.
	 * 
	 * @param errorMessage localized text describing the error
	 */
	public void onError(String errorMessage);
	
	/**
	 * Called when a key has been received from the network response.
	 */
	public void onKeyReceived(String serialNum, byte[] keyDataBytes);
}
