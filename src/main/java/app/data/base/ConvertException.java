package app.data.base;

/**
 * Thrown by {@link Entity#convertFrom(android.database.Cursor)} when a row cannot be read into an entity.
 */
public class ConvertException extends Exception {
    public ConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
