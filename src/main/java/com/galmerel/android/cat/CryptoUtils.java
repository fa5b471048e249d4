/*
 * Static helpers shared by the key and time code: array lookup, hex and MD5 formatting, date
 * arithmetic and HTTP-date parsing, a database-error toast, and AES wrappers. encryptAes and
 * decryptAes run padded CBC through processPaddedCipher, which returns null on any cipher failure.
 * decryptAesEcb feeds the bare engine block by block through processBlockCipher. deriveKey turns a
 * password into a 16-byte key for these wrappers. DATE_FORMATS is shared static state, which is
 * why parseHttpDate is synchronized.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESLightEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * A collection of utility functions used by several classes in the package.
 */
class CryptoUtils {

    // RFC 822 date format
    public static final SimpleDateFormat[] DATE_FORMATS = {
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
    };

    
    /**
     * Linear scan that returns the first matching index, or -1 if the key is absent or arr is
     * empty; for example {4,7,7} with key 7 gives 1.
     */
    public static int indexOfInt(int[] arr, int key){
    	int ret=-1;
		for (int i = 0; i < arr.length; i++){
			if(arr[i]==key){
				ret = i;
				break;
			}
		}
		return ret;
    }
    /**
     * Same scan using equals on each element, so a null element throws NullPointerException, while
     * a null key just never matches.
     */
    public static int indexOfObject(Object[] arr, Object key){
    	int ret=-1;
		for (int i = 0; i < arr.length; i++){
			if(arr[i].equals(key)){
				ret = i;
				break;
			}
		}
		return ret;
    }
    
    /** Left pads a number with zeros results in a two digit string */
    public static String twoDigits(int n) {
        // For example 7 becomes "07" and 12 stays "12"; the char '0' plus a String concatenates
        // rather than adds.
        return (n < 10) ? ('0' + String.valueOf(n)) : String.valueOf(n);
    }

    /**
     * Generates a MD5 hash of the specified string.
     * 
     * @param text the string to hash
     * @param encoding the character encoding to use
     * @return a 32-digit hexadecimal number
     */
    public static String md5(String text, String encoding) {
    	try{
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // A null encoding means UTF-8 ("UTF8" is Java's alias for it).
	        if(encoding==null)encoding="UTF8";
	        try {
	            // If the encoding is unsupported, the trace is printed and the digest of no input
	            // at all is returned.
	            md.update(text.getBytes(encoding));
	        } catch (UnsupportedEncodingException ex) {
	           ex.printStackTrace();
	        }
	        byte[] digest = md.digest();
	        // 16进制的数据中： 0x0没有变成“00”，而“0” 0x9没有变成“09”，而“9” 0x01没有变成“0x01”，而“Ox1”
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0;i<digest.length; i++) {
	        	// Each byte is masked to 0..255 and padded to two digits, so 0x0a gives "0a" and
	        	// the 16-byte digest always becomes 32 characters.
	        	if(Integer.toHexString(0xFF&digest[i]).length()==1){
	        		sb.append("0").append(Integer.toHexString(0xFF & digest[i]));
	        	}else
	        		sb.append(Integer.toHexString(0xFF & digest[i]));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException ex) {
	        System.out.print("test exception");
	        // Null is returned only when the platform has no MD5 provider.
	        return null;
	    }
    }

    /** Generates a MD5 hash. */
    public static String md5Default(String text) {
        return md5(text, null);
    }
    /**
     * add the date seconds , and format date.
     * @param d : the Date object.
     * @param second : the added second.
     * @param format : the date output format.
     * @return : new time,and format.
     */
    public static String addSecondsAndFormat(Date d,int second,String format){
    	// This changes the caller's Date in place, and overflow rolls into the next minute: 50
    	// seconds plus 20 gives 10 seconds past the next minute.
    	d.setSeconds(d.getSeconds()+second);
    	return new SimpleDateFormat(format).format(d);
    }
    /**
     * Convert byte array to hex string
     * 
     * @param bytes bytes array to be converted
     * @return array in hex format
     */
    public static String toHex(final byte[] bytes) {
        // Converts the whole array; see the range version below.
        return toHex(bytes, 0, bytes.length);
    }

    /**
     * Convert byte array to hex string
     * 
     * @param bytes the byte array
     * @param offset the index of the first byte to print
     * @param length the index after the last byte to be converted
     * @return array in hex format
     */
    public static String toHex(final byte[] bytes, int offset, final int length) {
        // length acts as an end index, not a count: toHex({0x0f,(byte)0xa0}, 0, 2) gives "0fa0".
        // The buffer is sized for the whole array whatever the range.
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        while(offset < length) {
            final String toAdd = Integer.toHexString(0xFF & bytes[offset]);
            // Pads single-digit values, so 0x5 is written as "05".
            if (toAdd.length() < 2) sb.append("0");
            sb.append(toAdd);
            offset++;
        }
        return sb.toString();
    }

    /**
     * Tell the user about a database exception. The "database" term is used
     * because the exceptions might come from either the OTP Store or the Key
     * Store; only developers should see the message.
     * 
     * @param activity the <code>Activity</code> object to be displayed in
     *            <code>Toast</code>
     * @param e the exception
     */
    public static void showDbError(Activity activity, Exception e) {
        Log.e("utils", "database exception.", e);
        final String formatString = activity.getResources().getString(R.string.db_error_msg_fmt);
        // %s receives the exception's toString, so the message includes the exception class and
        // its text.
        final String msg = String.format(formatString, e);
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * @param text a zero-length or even-length string of hex digits.
     * @return an array of byte decoded from the hex input.
     * @throws NumberFormatException input is invalid.
     */
    public static byte[] hexToBytes(String text) {
        // Each pair of hex digits becomes one byte: "0aff" gives {0x0a, (byte)0xff}, where
        // parseInt yields 255 and the cast wraps it to -1. An odd length makes the last substring
        // run past the end and throw StringIndexOutOfBoundsException.
        final int textLen = text.length();
        byte[] bytes;
        if (textLen == 0) {
            bytes = new byte[0];
        } else {
            // 'text' contains pairs of hex digits
            final int byteLen = textLen / 2;
            bytes = new byte[byteLen];

            for (int i = 0; i < textLen; i += 2) {
                final String pairAsStr = text.substring(i, i + 2);
                bytes[i / 2] = (byte)Integer.parseInt(pairAsStr, 16);
            }
        }
        return bytes;
    }

    /**
     * Run a one-shot block cipher.
     * 
     * @param cipher the block cipher to be used
     * @param forEncryption {@code true} encrypt the text, {@code false} decrypt
     *            the text
     * @param key the key to be used in the cipher
     * @param inBuf the input data
     * @return a buffer of processed data.
     * @throws DataLengthException
     * @throws IllegalArgumentException
     */
    private static byte[] processBlockCipher(BlockCipher cipher,
            boolean forEncryption, KeyParameter key, byte[] inBuf) {
        // init must come before getBlockSize and processBlock, and each call gets a freshly
        // initialised cipher.
        cipher.init(forEncryption, key);
        final int blockSize = cipher.getBlockSize();
        byte[] outBuf = null;

        // Rounds up to whole blocks, with at least one block: for 16-byte blocks, 20 bytes gives
        // 32, 5 gives 16, and 0 gives 16 zero bytes because the loop never runs.
        final int outBlockLen = (inBuf.length < blockSize) ? blockSize : (inBuf.length + blockSize - 1) / blockSize * blockSize;
        outBuf = new byte[outBlockLen];

        boolean success = true;
        int bytesWritten = 0;
        for (int count = 0; count < inBuf.length; count += bytesWritten) {
            // A short last block is copied into a fresh block and filled with 0xFF: for 20 bytes,
            // the pass at count 16 copies 4 bytes and fills the other 12.
            if (inBuf.length - count < blockSize) {
                byte[] inBlock = new byte[blockSize];
                for (int i = count; i < inBuf.length; i++) {
                    inBlock[i - count] = inBuf[i];
                }
                for (int i = inBuf.length; i < count + blockSize; i++) {
                    inBlock[i - count] = (byte)0xFF;
                }
                bytesWritten = cipher.processBlock(inBlock, 0, outBuf, count);
            } else {
                bytesWritten = cipher.processBlock(inBuf, count, outBuf, count);
            }
            // A processBlock result of 0 or less stops the loop and turns the whole result into
            // null, not a partial buffer.
            if (bytesWritten <= 0) {
                success = false;
                break;
            }
        }
        if (!success) {
            outBuf = null;
        }
        return outBuf;
    }

    /**
     * Run a one-shot padded cipher.
     * 
     * @param cipher the padded cipher to be used
     * @param forEncryption {@code true} encrypt the text, {@code false} decrypt
     *            the text
     * @param key the key to be used in the cipher
     * @param inBuf the input data
     * @return a buffer of processed data, or {@code null} if something went
     *         wrong
     */
    private static byte[] processPaddedCipher(
            PaddedBufferedBlockCipher cipher, boolean forEncryption,
            KeyParameter key, byte[] inBuf) {

        cipher.init(forEncryption, key);
        // getOutputSize covers processBytes and doFinal together, so the temp buffer can take
        // either part; each part is copied out before the buffer is reused from offset 0.
        final int outBlockSize = cipher.getOutputSize(inBuf.length);

        byte[] tmpOutBuf = new byte[outBlockSize];
        ByteArrayOutputStream outBufStream = new ByteArrayOutputStream();
        int bytesWritten;

        try {
            bytesWritten = cipher.processBytes(inBuf, 0, inBuf.length,
                    tmpOutBuf, 0);
            if (bytesWritten > 0) {
                outBufStream.write(tmpOutBuf, 0, bytesWritten);
            }
            // doFinal handles the last block and the padding; when decrypting, a bad pad shows up
            // as InvalidCipherTextException, which returns null like the other failures.
            bytesWritten = cipher.doFinal(tmpOutBuf, 0);
            if (bytesWritten > 0) {
                outBufStream.write(tmpOutBuf, 0, bytesWritten);
            }
        } catch (DataLengthException e) {
            Log.e("utils", "failed to decrypt data.", e);
            return null;
        } catch (IllegalStateException e) {
            Log.e("utils", "failed to decrypt data.", e);
            return null;
        } catch (InvalidCipherTextException e) {
            Log.d("utils", "failed to decrypt data.", e);
            return null;
        }

        return outBufStream.toByteArray();
    }

    /**
     * Encrypt an array of bytes with AES.
     * 
     * @param key the encryption key
     * @param text the bytes to be encrypted
     * @return the encrypted text
     */
    public static byte[] encryptAes(KeyParameter key, byte[] text) {
        // encryptAes and decryptAes build the same cipher stack, so output from one is read back
        // by the other with the same key.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESLightEngine()));
        return processPaddedCipher(cipher, true, key, text);
    }

    /**
     * Derive an encryption key from a user password.
     * 
     * @param password the password string
     * @return the encryption key as a KeyParameter
     */
    static public KeyParameter deriveKey(String password) {
        KeyParameter ret = null;
        MessageDigest md = null;
        try {
            // The key is the 16-byte MD5 of the UTF-8 password followed by a fixed UTF-8 suffix,
            // so it suits AES-128, and the same password always gives the same key.
            md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes("utf8"));
            md.update("ok \u3002".getBytes("utf-8"));
        } catch (NoSuchAlgorithmException e) {
            Log.e("utils", "cannot generate encryption key from password.", e);
            return ret;
        } catch (UnsupportedEncodingException e) {
            Log.e("utils", "cannot encode password string as UTF-8.", e);
            return ret;
        }

        final byte[] passkey = md.digest();
        ret = new KeyParameter(passkey);

        return ret;
    }

    /**
     * Decrypt an array of bytes with AES.
     * 
     * @param key the encryption key
     * @param text the text to be decrypted
     * @return the decrypted text or {@code null}
     */
    static public byte[] decryptAes(KeyParameter key, byte[] text) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new AESLightEngine()));
        return processPaddedCipher(cipher, false, key, text);
    }

    /**
     * Return a Date object corresponding to the HTTP date (RFC 1123)
     * specified by the string.
     *
     * @param dateStr the date string in RFC-1123 format
     * @return the corresponding Date object or {@code null} if the string
     * 	       could not be parsed
     */
    public static synchronized Date parseHttpDate(String dateStr) {
        // Tries each format in order and returns the first non-null parse; with a ParsePosition,
        // failure gives null instead of a ParseException. Returns null when every format fails.
        for (SimpleDateFormat f : DATE_FORMATS) {
            try {
                Date dt = f.parse(dateStr, new ParsePosition(0));
                if (dt != null) {
                    return dt;
                } else {
                    Log.d("utils", "parseHttpDateString date is null");
                }
            } catch (IllegalArgumentException e) {
                Log.d("utils", "parseHttpDateString exception");
            }
        }
        return null;
    }
    /**
     * Decrypt an array of bytes with plain AES, block by block, without
     * chaining or padding.
     * 
     * @param key the encryption key
     * @param text the text to be decrypted
     * @return the decrypted text or {@code null}
     */
 static public byte[] decryptAesEcb(KeyParameter key, byte[] text) {
     // A bare engine with no mode or padding: each 16-byte block is decrypted on its own, and a
     // short last block is filled with 0xFF bytes by processBlockCipher.
     BlockCipher cipher = new AESLightEngine();
     return processBlockCipher(cipher, false, key, text);
 }
   
}
