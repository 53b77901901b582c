package app.model2;

/**
 * Event with a selected index; index 1 tells that the account went offline (invalid token).
 */
public class SelectionHolder {
    public int selectedIndex;
}
