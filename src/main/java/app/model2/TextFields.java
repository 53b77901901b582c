package app.model2;

/**
 * Asks for a class-book invitation to be shared as a webpage; {@code text} is the name that starts the title.
 */
public class TextFields {
    public String text;
}
