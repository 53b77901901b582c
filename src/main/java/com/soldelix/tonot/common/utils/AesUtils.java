/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding and returns it as a string. It
 * returns an empty string for empty input and for any checked cryptographic failure. It also tests
 * whether a millisecond timestamp lies more than seven days in the past. The two static methods
 * share only the seven-day constant.
 */
package com.soldelix.tonot.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * Seven days in milliseconds (604,800,000), the threshold for isExpired.
     */
    private static final long weekMillis = TimeUnit.DAYS.toMillis(7);

    public static String decrypt(String content) {
        String decrypted = "";
        // Null or empty input returns "" before any decoding or cipher work.
        if (TextUtils.isEmpty(content)) {
            return decrypted;
        }
        try {
            // Flag 0 is Base64.DEFAULT. Malformed Base64 raises IllegalArgumentException, which
            // none of the catch clauses below handle, so it reaches the caller.
            byte[] raw = Base64.decode(content, 0);
            byte[] pswdArray = "YOUR_AES_KEY_HERE".getBytes();
            // The key bytes are copied into a fixed 16-byte buffer. Longer input is cut at 16
            // bytes and shorter input leaves the remaining bytes zero, so the key is always 128
            // bits.
            byte[] mPassword = new byte[16];
            for (int i = 0; i < pswdArray.length; i++) {
                if (i >= 16) {
                    break;
                }
                mPassword[i] = pswdArray[i];
            }
            SecretKeySpec keySpec = new SecretKeySpec(mPassword, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC decryption needs the same IV that was used when the content was encrypted.
            byte[] iv = "0102030405060708".getBytes();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            byte[] originalBytes = cipher.doFinal(raw);
            // The plaintext bytes are turned into text with the platform default charset.
            decrypted = new String(originalBytes);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (InvalidKeyException e3) {
            e3.printStackTrace();
        } catch (BadPaddingException e4) {
            e4.printStackTrace();
        } catch (IllegalBlockSizeException e5) {
            e5.printStackTrace();
        } catch (InvalidAlgorithmParameterException e6) {
            e6.printStackTrace();
        }
        return decrypted;
    }

    public static boolean isExpired(long timstamp) {
        long now = System.currentTimeMillis();
        // Expired only when strictly more than seven days have passed. A stamp eight days old
        // gives 691,200,000 > 604,800,000, so it is expired. A future timestamp gives a negative
        // difference, so it is never expired.
        return now - timstamp > weekMillis;
    }

}
