/*
 * Checks that HmacSigner produces a Base64 HMAC-SHA1 signature on one line equal to a fixed
 * expected value, and that a different key gives a different signature for the same input.
 */
package app.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HmacSignerTest {

    @Test
    public void signsWithHmacSha1InBase64OnOneLine() {
        // RFC 2202 test case 2: key "Jefe", data "what do ya want for nothing?"
        Signer signer = new HmacSigner("Jefe");
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", signer.sign("what do ya want for nothing?"));
        assertNotEquals(signer.sign("a"), new HmacSigner("other").sign("a"));
    }
}
