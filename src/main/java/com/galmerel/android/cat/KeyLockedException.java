package com.galmerel.android.cat;

/**
 * Thrown when an encrypted key is accessed before it is fully unlocked.
 */
public class KeyLockedException extends Exception {

}
