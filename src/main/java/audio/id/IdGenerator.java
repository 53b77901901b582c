/*
 * Builds a 16-character hex id by taking the MD5 of a per-process value, the time and random
 * characters. md5 formats the digest and randomString draws the random part.
 */
package audio.id;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * id生成器
 */
public class IdGenerator {
    private static final Logger logger = LoggerFactory.getLogger(IdGenerator.class);

    // 生成id的插入值
    private static String sessionId = String.valueOf(UUID.randomUUID().hashCode());

    // 计算MD5的十六进制串，isUpper为false时只取中间16位
    private static String md5(String plainText, boolean isUpper) {
        StringBuffer buf = new StringBuffer("");
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            byte b[] = md.digest();
            int i;
            for (int offset = 0; offset < b.length; offset++) {
                // Bytes are signed, so negatives gain 256 and values under 16 get a leading zero;
                // for example -1 becomes ff and 10 becomes 0a, always two hex digits per byte.
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // With isUpper true all 32 hex digits are returned; otherwise only the middle 16, from
        // character 8 to 24.
        if (isUpper)
            return buf.toString();
        else
            return buf.toString().substring(8, 24);
    }

    // 获取随机数
    private static String randomString(int length) {
        Random r = new Random();
        String base = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = r.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }


    /**
     * 获得音频生成的id
     *
     * @param cost 未使用
     * @return 生成的id字符串
     */
    public static String generateId(long cost) {
        // Current milliseconds multiplied by one million, turned into a string.
        String nanoTime = "" + System.currentTimeMillis() * 1000L * 1000L;
        long currentTime = System.currentTimeMillis();
        // Joins the hash of the UUID chosen at class load, the scaled time, 8 random characters
        // and the raw milliseconds before hashing.
        String toBeMd5 = sessionId + nanoTime + randomString(8) + currentTime;
        return md5(toBeMd5, false);
    }
}
