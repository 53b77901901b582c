/*
 * Produces a signature string from source text; HmacSigner implements it.
 */
package app.signing;

public interface Signer
{

    public String sign(String source);
}
