package app.model2;

/**
 * Event with a name: the path of the mini program page to open.
 */
public class NameHolder {
    private final String name;

    public NameHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
