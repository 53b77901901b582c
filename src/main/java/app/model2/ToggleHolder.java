package app.model2;

/**
 * Event with an on/off value: posted when the guide dialog is closed or toggled.
 */
public class ToggleHolder {
    private final boolean enabled;

    public ToggleHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
