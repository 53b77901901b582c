package base.kit.core.common.event;

/**
 * Posted on the EventBus when the account was signed in elsewhere or otherwise forced offline;
 * code is the kick-off reason that ForceOfflineReceiver records (sysconfig key 2).
 */
public class ForceOfflineEvent {
    public final int code;

    public ForceOfflineEvent(int code) {
        this.code = code;
    }
}
