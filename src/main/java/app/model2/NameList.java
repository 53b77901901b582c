package app.model2;

import java.util.List;

/**
 * Event with a list of names (user ids) whose groups changed.
 */
public class NameList {
    public List<String> names;

    public NameList(List<String> names) {
        this.names = names;
    }
}
