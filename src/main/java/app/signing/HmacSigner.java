/*
 * Signs strings with HMAC-SHA1 under the secret given at construction and returns a Base64 digest
 * with newlines removed. sign passes the input to hmacBase64, which calls hmacSha1 and encodes the
 * bytes it returns. If hmacSha1 catches an encoding, algorithm or key exception, it returns null,
 * and the signature becomes an empty string.
 */
package app.signing;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner implements Signer
{

    private final String secretKey;

    public HmacSigner(String secretKey)
    {
        this.secretKey = secretKey;
    }

    /**
     * 使用 HMAC-SHA1 签名方法对 encryptText 进行签名
     *
     * @param encryptText 被签名的字符串
     * @param encryptKey 密钥
     */
    private String hmacBase64(String encryptText, String encryptKey)
    {
        byte[] bytes = hmacSha1(encryptText, encryptKey);
        if (bytes == null)
        {
            return "";
        }
        // Base64.DEFAULT inserts line breaks, so they are stripped to keep the signature on one
        // line; a 20-byte SHA1 digest yields 28 characters.
        return Base64.encodeToString(bytes, Base64.DEFAULT).replaceAll("\n", "");
    }

    private byte[] hmacSha1(String encryptText, String encryptKey)
    {
        try
        {
            // Both the key and the text are encoded as UTF-8 before hashing.
            byte[] bytes = encryptKey.getBytes("utf-8");
            SecretKeySpec secretKey = new SecretKeySpec(bytes, "HmacSHA1");
            Mac max = Mac.getInstance("HmacSHA1");
            max.init(secretKey);
            return max.doFinal(encryptText.getBytes("utf-8"));
        }
        catch (UnsupportedEncodingException e)
        {
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String sign(String stringToSign)
    {
        return hmacBase64(stringToSign, secretKey);
    }
}
