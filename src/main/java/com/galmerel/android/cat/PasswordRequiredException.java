package com.galmerel.android.cat;

/**
 * Thrown by generateOtp to signal that no password was
 * given to generate an OTP when a password is expected
 */
public class PasswordRequiredException
extends Exception
{

}
