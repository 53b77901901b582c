/*
 * Holds immutable network engine settings: connect, read, write and idle timeouts, a buffer size,
 * a backoff factor, and enabled, verbose and compressed flags. Instances come only from
 * EngineConfigBuilder, whose build() copies the builder's current fields into the private
 * constructor. After that, the config exposes getters only. Builder setters return the builder, so
 * calls can be chained before build().
 */
package app.net.engine;

public class EngineConfig {

    /**
     * The only constructor overwrites these initializers, so a config carries either the builder's
     * defaults or whatever was set on the builder.
     */
    private boolean enabled = true;
    private boolean verbose = false;
    private boolean compressed = false;

    private int connectTimeout = 1500;
    private int idleTimeout = 600;
    private int readTimeout = 5000;
    private int writeTimeout = 5000;

    private int bufferSize = 80;
    private float backoffFactor = 3;

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public float getBackoffFactor() {
        return backoffFactor;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private EngineConfig(int connectTimeout, int readTimeout, int writeTimeout, int bufferSize,
                         int idleTimeout, float backoffFactor, boolean enabled, boolean verbose, boolean compressed) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
        this.bufferSize = bufferSize;
        this.backoffFactor = backoffFactor;
        this.idleTimeout = idleTimeout;
        this.enabled = enabled;
        this.verbose = verbose;
        this.compressed = compressed;
    }

    /**
     * The read, write and idle timeout fields are package-private, so code outside app.net.engine
     * leaves them at their defaults of 5000, 5000 and 600.
     */
    public static class EngineConfigBuilder {
        int connectTimeout = 1500;
        int readTimeout = 5000;
        int writeTimeout = 5000;

        int bufferSize = 80;
        int idleTimeout = 600;
        float backoffFactor = 2.5f;

        boolean enabled = true;
        boolean verbose = false;
        boolean compressed = false;

        public EngineConfig build() {
            return new EngineConfig(this.connectTimeout, this.readTimeout, this.writeTimeout, this.bufferSize,
                                    this.idleTimeout, this.backoffFactor, this.enabled, this.verbose, this.compressed);
        }

        public EngineConfigBuilder setCompressed(boolean compressed) {
            this.compressed = compressed;
            return this;
        }

        public EngineConfigBuilder setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public EngineConfigBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public EngineConfigBuilder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public EngineConfigBuilder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        /**
         * Only factors in the closed range 1.0 to 5.0 are accepted; anything else, NaN included,
         * is dropped silently and the previous value stays, so setBackoffFactor(6f) on a fresh
         * builder leaves 2.5.
         */
        public EngineConfigBuilder setBackoffFactor(float backoffFactor) {
            if(backoffFactor <= 5.0f && backoffFactor >= 1.0f) {
                this.backoffFactor = backoffFactor;
            }
            return this;
        }
    }
}
