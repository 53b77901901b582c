/*
 * Checked exception carrying a numeric code and message, built either directly or from an
 * AudioError.
 */
package app.error;

public class RecognizeException extends Exception
{

    private int code;
    /**
     * The message is kept in this field and never passed to Exception, so toString shows it.
     */
    private String message;

    public RecognizeException(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "code=" + this.code + ", message=" + this.message;
    }

    public RecognizeException(AudioError resultCode)
    {
        this(resultCode.code, resultCode.message);
    }
}
