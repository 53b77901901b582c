package app.model2;

/**
 * Event with one text: the mini program path of a parent invitation.
 */
public class TextHolder {
    private final String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
