package app.model2;

/**
 * Event with one flag: posted when automatic recognition starts (true) or stops (false).
 */
public class FlagHolder {
    private final boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
