package com.galmerel.android.cat;

/**
 * Thrown by generateOtp to signal that a challenge was used
 * to generate an OTP when no challenge is expected
 */
public class UnexpectedChallengeException
extends Exception
{

}
