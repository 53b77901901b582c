package app.callback;

/**
 * Something that sets itself up once when the application starts.
 */
public interface Initializer {
    void init();
}
