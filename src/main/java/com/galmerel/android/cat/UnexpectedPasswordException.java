package com.galmerel.android.cat;

/**
 * Thrown by generateOtp to signal that a password was used
 * to generate an OTP when no password is expected
 */
public class UnexpectedPasswordException
extends Exception
{

}
