/*
 * Holds one stored OTP key with its settings and produces time-sliced one-time passwords from it.
 * When a checksum is present, the key bytes are kept encrypted. unlockWithPassword decrypts them
 * with a password-derived AES key and accepts the result only if its MD5 matches the checksum,
 * after which generateOtp can use them. Passwords that worked are cached by key id in a shared
 * map, so tryAutoUnlock can reopen keys without prompting. Setting, name and password changes are
 * written through KeyStore first and copied into the object only when the store reports success.
 */
package com.galmerel.android.cat;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.crypto.params.KeyParameter;

/**
 * Representation of a OTP key
 * 
 * Use a KeyStore object for CRUD.
 */
public class OtpKey
{
	long keyId;
	String label;
	int digitCount;
	int period;
	String cachedName;
	
	String charset;
	
	/**
	 * Holds ciphertext when keyChecksum is set, but the plain key bytes when it is null;
	 * hasChecksum decides which.
	 */
	byte[] encryptedKey;
	/**
	 * Filled only by a successful unlock or password change; null means a checksummed key is still
	 * locked.
	 */
	byte[] decryptedKey;
	/**
	 * MD5 of the plain key bytes, compared after decryption to confirm the password.
	 */
	byte[] keyChecksum;
	
	long timestamp;
	boolean challengeRequired;
	
	/**
	 * Fallbacks the getters use when the stored value is not positive or is empty.
	 */
	static int defaultPeriod = 60;
	static int defaultDigits = 6;
	static String defaultChars = "0123456789";
	
	static boolean isLegacy()
	{
		return false;
	}
	
	/**
	 * Map of key id to passwords - this is the means of caching entered passwords
	 */
	static ConcurrentHashMap<Long, String> passwordCache = new ConcurrentHashMap<Long, String>();
	
	public OtpKey(Context context, long keyId, String label, byte[] keyBytes, long timestamp, 
			byte[] keyChecksum, boolean challengeRequired, int period, String characterSet, int digitCount)
	{
		this.keyId = keyId;
		this.label = label;
		
		// The arrays are cloned, so later changes by the caller do not alter this key.
		if(keyBytes != null) this.encryptedKey = keyBytes.clone();
		else this.encryptedKey = null;
		
		this.timestamp = timestamp;
		
		if(keyChecksum != null) this.keyChecksum = keyChecksum.clone();
		else this.keyChecksum = null;
		
		this.challengeRequired = challengeRequired;
		
		// If period is not valid, read default value from resources
		if(period <= 0) this.period = OtpKey.readDefaultSlice(context);
		else this.period = period;
		
		// If characterSet is not valid, read default value from resources
		if(characterSet == null || characterSet.length() == 0) this.charset = OtpKey.readDefaultChars(context);
		else this.charset = characterSet;
		
		// If digitCount is not valid, read default value from resources
		if(digitCount <= 0) this.digitCount = OtpKey.readDefaultDigits(context);
		else this.digitCount = digitCount;
	}
	
	/**
	 * Helper for getDisplayName()
	 */
	static String readDefaultName(Context context)
	{
		return context.getResources().getString(R.string.unnamed_key_name);
	}
	/**
	 * Returns the 16-byte MD5 digest of the input, or null when the platform lacks MD5.
	 */
	static byte[] md5(byte[] bytes)
	{
		byte[] hashBytes = null;
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.v("OTPKey", "cannot generate OTP because MD5 algorithm is not available.", e);
			return hashBytes;
		}
		
		md.update(bytes);
		hashBytes = md.digest();
		
		return hashBytes;
	}
	
	/**
	 * Helper method to read default time slice from resources, in seconds.
	 */
	static int readDefaultSlice(Context context)
	{
		// Here and in the two helpers below, the first entry of the resource array is taken as the
		// default.
		int[] timeSliceValues = context.getResources().getIntArray(R.array.otp_slice_values);
		return timeSliceValues[0];
	}
	
	/**
	 * Helper method to read default OTP length from resources
	 */
	static int readDefaultDigits(Context context)
	{
		int[] digitCountValues = context.getResources().getIntArray(R.array.otp_len_values);
		return digitCountValues[0];
	}
	
	/**
	 * Helper method to read default set of tokenizable chars from resources
	 */
	static String readDefaultChars(Context context)
	{
		String[] valuesList = context.getResources().getStringArray(R.array.otp_chars_values);
		int defaultCharIndex = 0;
		
		return valuesList[defaultCharIndex];
	}
	
	
	/**
	 * Adjusts current time depending on time prefs.
	 * 
	 * Returns system time plus TimeFixPrefs.getTimeFix(context), in seconds since epoch.
	 */
	public static long currentTime(Context context)
	{
		// The time fix is added in seconds, so a fix of 30 turns a clock reading of 1000 s into
		// 1030.
		return TimeFixPrefs.getTimeFix(context) + (System.currentTimeMillis() / 1000);
	}
	
	
	/**
	 * Generates a one-time password for the time slice containing the given time
	 * (or the current time if time is null).
	 * @param elapsed if not empty, receives the seconds elapsed in the current slice
	 */
	public String generateOtp(byte[] challenge, Long time, int[] elapsed)
		throws UnexpectedChallengeException, ChallengeRequiredException, KeyLockedException
	{
		// Throws KeyLockedException while a checksummed key is still locked; a null key returns
		// null without an OTP.
		byte[] key = this.getDecryptedKey();
		String otp = null;
		
		if(key == null)
		{
			Log.v("OTPKey", "cannot generate OTP because key is null.");
			return otp;
		}
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("OTPKey", "cannot generate OTP because MD5 algorithm is not available.", e);
			return otp;
		}
		
		// Add the challenge into the concat string
		if(isChallengeRequired())
		{
			// A required but missing challenge and an unexpected challenge both throw; a required
			// challenge is hashed first.
			if(challenge == null)
				throw new ChallengeRequiredException();
			else
				md.update(challenge);
		}
		else if(challenge != null)
			throw new UnexpectedChallengeException();
		
		long seconds = 0;
		
		// If time is specified, take it as time else use system time
		if(time != null)
		{
			seconds = time.longValue();
		}
		else
		{
			seconds = System.currentTimeMillis() / 1000;
		}
		
		int period = this.getPeriod();
		
		// With seconds 125 and period 60, slice is 2 and elapsed[0] gets 5, and every time in the
		// same 60-second slice gives the same OTP.
		long slice = seconds / period;
		if(elapsed != null && elapsed.length >= 1)
		{
			// Remainder is the seconds elapsed in the current period
			elapsed[0] = (int)(seconds % period);
		}
		
		// Hash input order is the challenge, the decimal text of the slice, then the key bytes;
		// changing the order changes every OTP.
		md.update(Long.toString(slice).getBytes());
		
		// Add the key
		md.update(key);
	
		int digits = this.getDigitCount();
		
		byte[] mdDigest = md.digest();
		String allowedChars = getCharset();
		StringBuffer sb = new StringBuffer();
		
		// Each of the first digits digest bytes picks one character, and an MD5 digest has 16
		// bytes, so at most 16 characters can be produced. Byte 0xC8 is 200, which with charset
		// "0123456789" gives '0'.
		for(int i = 0; i < digits; i++)
		{
			// Map each digest byte onto the allowed characters
			sb.append(allowedChars.charAt((mdDigest[i] & 0xFF) % allowedChars.length()));
		}
		
		otp = sb.toString();
		
		return otp;
	}
	
	/**
	 * Shows the dialog and returns at once; the unlock attempt runs later in KeyDismissListener
	 * when the dialog is dismissed.
	 */
	final void promptPassword(Context context, KeyUnlockCallback callback)
	{
		PasswordDialog passwordDialog = new PasswordDialog(context);
		passwordDialog.setOnDismissListener(
				new KeyDismissListener(this, passwordDialog,callback, context));
		passwordDialog.show();
	}

	
	
	/**
	 * Updates the settings for the key.
	 * 
	 * NOTE: Updates the local object as well because settings
	 * can determine which key is to be used to generate OTP.
	 * 
	 * @return true if successful, false otherwise
	 */
	public boolean updateSettings(Context context, Boolean challengeRequired, Integer digits, 
			Integer time, String chars)
	{
		boolean status = false;
		KeyStore keyStore = new KeyStore(context);

		// Null arguments leave the matching setting unchanged in this object, and this object is
		// updated only after the store reports success.
		status = keyStore.updateKeySettings(this.getKeyId(), challengeRequired, digits, time, chars);
	
		if(status)
		{
			if(challengeRequired != null) this.challengeRequired = challengeRequired.booleanValue();
			if(digits != null) this.digitCount = digits.intValue();
			if(time != null) this.period = time;
			if(chars != null) this.charset = chars;
		}
		
		return status;
	}
	
	/**
	 * Updates the name given to the key in the key store and in this object.
	 * 
	 * @param name
	 */
	public boolean updateName(Context context, String name)
	{
		boolean status = false;
		KeyStore keyStore = new KeyStore(context);
		// The label changes only if this store update succeeds.
		status = keyStore.updateKeyName(this.getKeyId(), name);
		
		if(status) this.label = name;
		
		return status;
	}
	
	/**
	 * Tries to make the key available without asking the user for a password.
	 * 
	 * Returns true if a decrypted key is now available (it might have been available before).
	 * 
	 * @param useCache true if cached passwords should be tried
	 */
	public boolean tryAutoUnlock(Context context, boolean useCache)
	{
		boolean success = false;
		
		do
		{
			// A key with no checksum is stored unencrypted, so it counts as unlocked.
			if (!hasChecksum()) { success = true; break; }
			if (decryptedKey != null) { success = true; break; }
			// A cached password is still checked through unlockWithPassword, so a stale entry
			// simply fails.
			if (useCache) {
				long keyId = this.getKeyId();
				String pwd = passwordCache.get(keyId);
				if (pwd != null && unlockWithPassword(context, pwd)) {
					Log.w("OTPKey", "using cached password to decrypt key id="
							+ keyId + ".");
					success = true;
					break;
				}
			}
		} while (false);
		
		return success;
	}
	
	/**
	 * Returns the ID given to the key in its storage
	 */
	public long getKeyId()
	{
		return keyId;
	}
	
	/**
	 * Unlocks encrypted key with password, and remember the key with the password
	 * for encryption change later.
	 * 
	 * @param context the context calling for this operation
	 * @param pwd the password that possibly unlocks the encrypted key
	 * 
	 * @return true if the unlocking operation succeeds, and false otherwise.
	 */
	public boolean unlockWithPassword(Context context, String pwd)
	{
		boolean success = false;
		
		do {			
			// tryAutoUnlock is called without the cache, which keeps the two methods from calling
			// each other in a loop and returns early for keys that are plain or already unlocked.
			if (tryAutoUnlock(context, false))		
				success = true;			
			else {
				// A null derived key shows a toast and fails without touching the key.
				KeyParameter keyParam = CryptoUtils.deriveKey(pwd);
				if (keyParam == null) {
					Toast.makeText(context, R.string.cannot_make_encrypt_key_by_pwd,
							Toast.LENGTH_LONG).show();
					Log.e("OTPKey", "cannot generate encryption key from password.");
					break;
				}

				byte[] decrypted = CryptoUtils.decryptAes(keyParam, encryptedKey);					

				// Verifies the decrypted key against checksum - this requires
				// md5 on the decrypted key

				if (decrypted != null
						&& Arrays.equals(md5(decrypted), keyChecksum)) {
					// On success, a copy of the plain bytes is kept and pwd is cached; a wrong
					// password leaves the key locked and the cache unchanged.
					decryptedKey = decrypted.clone(); // don't
																// re-decrypt
					success = true;
					// Always cache the identified password to that the correct password
					// need not be re-entered if the encryption key is changed.
					passwordCache.put(this.getKeyId(), pwd);
				}
			}
			
		} while (false);
		
		return success;
	}
	
	/**
	 * Returns a user-specified name for this key
	 */
	public String getLabel()
	{
		return label;
	}

	public boolean changePassword(Context context, String newPwd) throws KeyLockedException
	{
		// Throws KeyLockedException first if the key is still locked, before anything is stored.
		byte[] decryptedKey = this.getDecryptedKey();
		
		byte[] encryption = null;
		byte[] checksum = null;
		
		// An empty password stores the plain bytes with a null checksum, which makes the key
		// unencrypted from then on.
		if (newPwd.equals("")) {
			// No password
			encryption = decryptedKey;
			checksum = null;			
		}
		else {
			KeyParameter keyParam = CryptoUtils.deriveKey(newPwd);

			if (keyParam == null) {
				Toast.makeText(context, R.string.cannot_make_encrypt_key_by_pwd,
						Toast.LENGTH_LONG).show();
				Log.e("OTPKey", "cannot generate encryption key from password.");
				return false;
			}
			encryption = CryptoUtils.encryptAes(keyParam, decryptedKey);
			// For a key that was unencrypted, getKeyChecksum computes the MD5 of its plain bytes,
			// which is what unlockWithPassword later checks after decryption.
			checksum = this.getKeyChecksum();
		}
		
		boolean isUpdated = false;
		KeyStore keyStore = new KeyStore(context);
		
		isUpdated = keyStore.updateKeyData(this.getKeyId(), encryption, checksum);
		if(isUpdated)
		{
			// Copy only when the stored reference differs from the new one
			if(encryptedKey != encryption)
				this.encryptedKey = encryption.clone();
			if(keyChecksum != checksum)
				this.keyChecksum = (checksum != null) ? checksum.clone() : null;
			// The decrypted bytes stay cached, so the key remains unlocked after the change.
			this.decryptedKey = decryptedKey;
		}
		
		return isUpdated;
	}
	
	/**
	 * Returns the timestamp of this key.
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Returns the name by which to refer to this key.
	 * The returned value is from getLabel() if that value is not empty;
	 * otherwise, it is a user-friendly generic text.
	 * 
	 * Providing the context lets getDisplayName() get the string
	 * asset from the program resources.
	 * 
	 * @param context null if a cached or default value is good enough.
	 */
	public String getDisplayName(Context context)
	{
		// The order is label, then the resource name (also cached), then the cached name, then the
		// literal fallback. toString passes null, so it never reads resources.
		String displayName = "<unamed>";
		
		if(label != null && label.length() > 0) displayName = label;
		else if(context != null)
		{
			cachedName = readDefaultName(context);
			displayName = cachedName;
		}
		else if(cachedName != null) displayName = cachedName;

		return displayName;
	}
	
	/**
	 * Returns true if a challenge is used to generate a one-time password.
	 */
	public boolean isChallengeRequired()
	{
		return challengeRequired;
	}
	
	/**
	 * Returns the time period in seconds in which a new unique OTP may be generated.
	 */
	public int getPeriod()
	{
		return this.period > 0 ? this.period : defaultPeriod;
	}
	
	/**
	 * Returns the set of characters from which the OTP is built.
	 */
	public String getCharset()
	{
		return (this.charset != null && this.charset.length() > 0)
				? this.charset : defaultChars;
	}
	
	/**
	 * Returns  number of digits in the OTP
	 */
	public int getDigitCount()
	{
		return (this.digitCount > 0) ? this.digitCount : defaultDigits;
	}
	
	/**
	 * Returns the stored key checksum, or computes the MD5 digest
	 * of the stored key data if no checksum is stored.
	 * This digest can verify that when the key is decrypted,
	 * the password was correct.
	 */
	public byte[] getKeyChecksum()
	{
		// With no stored checksum this is the MD5 of encryptedKey, or null when MD5 is
		// unavailable.
		return (this.keyChecksum != null) ? this.keyChecksum : md5(this.encryptedKey);
	}
	
	/**
	 * Returns true iff a key checksum is available. This can be
	 * verified against the encrypted key data, to confirm key decryption.
	 */
	public boolean hasChecksum()
	{
		return this.keyChecksum != null;
	}
	
	/**
	 * Returns the decrypted key that can generate the OTPs.
	 *
	 * @throws KeyLockedException if the key is locked and unavailable
	 */
	public byte[] getDecryptedKey() throws KeyLockedException
	{
		// A plain key returns a copy of its bytes, but an unlocked key returns the cached array
		// itself.
		if(!hasChecksum()) return encryptedKey.clone();
		else if(this.decryptedKey == null) throw new KeyLockedException();
		else return this.decryptedKey;
	}

	@Override
	public String toString()
	{
		return getDisplayName(null);
	}
}
