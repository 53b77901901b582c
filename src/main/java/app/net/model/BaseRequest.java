/*
 * Base for requests that stamps each instance at construction with a caller-given type, the
 * current time in whole seconds, a random nonce and a random id.
 */
package app.net.model;

import java.util.Random;
import java.util.UUID;

public abstract class BaseRequest {
    protected int type;
    protected long timestampSeconds;
    protected int nonce;
    protected int uniqueId;

    public BaseRequest(int type) {
        this(type, 3600);
    }

    public BaseRequest(int type, long validityTimeSeconds) {
        this.type = type;
        // Integer division drops the milliseconds, so 12,999 ms since the epoch gives 12.
        this.timestampSeconds = System.currentTimeMillis() / 1000;
        this.nonce = Math.abs(new Random(System.currentTimeMillis()).nextInt());
        this.uniqueId = UUID.randomUUID().hashCode();
    }

    public int getNonce() {
        return nonce;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestampSeconds;
    }
}
