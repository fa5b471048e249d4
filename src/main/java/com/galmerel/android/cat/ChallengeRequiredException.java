package com.galmerel.android.cat;

/**
 * Thrown by generateOtp to signal that no challenge was
 * given to generate an OTP when a challenge is expected
 */
public class ChallengeRequiredException
extends Exception
{

}
