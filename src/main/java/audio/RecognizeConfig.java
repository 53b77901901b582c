/*
 * Holds the settings of one recognition run as an immutable snapshot: callers fill a
 * RecognizeBuilder by chained setters, and build() copies every builder field into a new
 * RecognizeConfig through the private constructor, which is the only way to create one. The config
 * then only exposes getters.
 */
package audio;

import app.voice.sdk.audio.source.AudioSource;

/**
 * Settings of one recognition run: network timeouts and buffer from the EngineConfig, slice size
 * from the SliceConfig, and the audio source to read from. Built with RecognizeBuilder.
 */
public class RecognizeConfig {
    /**
     * Unset builder values arrive here as Java defaults: 0 for the ints, false for the booleans,
     * 0.0f for backoffFactor and null for audioSource.
     */
    private final int connectTimeout;
    private final int writeTimeout;
    private final int readTimeout;
    private final int bufferSize;
    private final boolean enabled;
    private final boolean verbose;
    private final boolean compressed;
    private final int maxDuration;
    /**
     * sliceSize and idleTimeout are taken as given; nothing relates them to bufferSize or
     * maxDuration.
     */
    private final int sliceSize;
    private final int idleTimeout;
    private final float backoffFactor;
    private final AudioSource audioSource;

    /**
     * Copies each field once, so later setter calls on the same builder do not change a config
     * already built; the AudioSource is shared by reference, not copied.
     */
    private RecognizeConfig(RecognizeBuilder b) {
        this.connectTimeout = b.connectTimeout;
        this.writeTimeout = b.writeTimeout;
        this.readTimeout = b.readTimeout;
        this.bufferSize = b.bufferSize;
        this.enabled = b.enabled;
        this.verbose = b.verbose;
        this.compressed = b.compressed;
        this.maxDuration = b.maxDuration;
        this.sliceSize = b.sliceSize;
        this.idleTimeout = b.idleTimeout;
        this.backoffFactor = b.backoffFactor;
        this.audioSource = b.audioSource;
    }

    public int getConnectTimeout() { return connectTimeout; }

    public int getWriteTimeout() { return writeTimeout; }

    public int getReadTimeout() { return readTimeout; }

    public int getBufferSize() { return bufferSize; }

    public boolean isEnabled() { return enabled; }

    public boolean isVerbose() { return verbose; }

    public boolean isCompressed() { return compressed; }

    /** Longest recording in seconds. */
    public int getMaxDuration() { return maxDuration; }

    public int getSliceSize() { return sliceSize; }

    public int getIdleTimeout() { return idleTimeout; }

    public float getBackoffFactor() { return backoffFactor; }

    /**
     * Returns the same AudioSource object that was passed to the builder.
     */
    public AudioSource getAudioSource() { return audioSource; }

    /**
     * Mutable and has no synchronization; one builder can build several configs, each taking the
     * values set at that moment.
     */
    public static class RecognizeBuilder {
        private int connectTimeout;
        private int writeTimeout;
        private int readTimeout;
        private int bufferSize;
        private boolean enabled;
        private boolean verbose;
        private boolean compressed;
        private int maxDuration;
        private int sliceSize;
        private int idleTimeout;
        private float backoffFactor;
        private AudioSource audioSource;

        public RecognizeBuilder setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; return this; }

        public RecognizeBuilder setWriteTimeout(int writeTimeout) { this.writeTimeout = writeTimeout; return this; }

        public RecognizeBuilder setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; return this; }

        public RecognizeBuilder setBufferSize(int bufferSize) { this.bufferSize = bufferSize; return this; }

        public RecognizeBuilder setEnabled(boolean enabled) { this.enabled = enabled; return this; }

        public RecognizeBuilder setVerbose(boolean verbose) { this.verbose = verbose; return this; }

        public RecognizeBuilder setCompressed(boolean compressed) { this.compressed = compressed; return this; }

        public RecognizeBuilder setMaxDuration(int maxDuration) { this.maxDuration = maxDuration; return this; }

        public RecognizeBuilder setSliceSize(int sliceSize) { this.sliceSize = sliceSize; return this; }

        public RecognizeBuilder setIdleTimeout(int idleTimeout) { this.idleTimeout = idleTimeout; return this; }

        public RecognizeBuilder setBackoffFactor(float backoffFactor) { this.backoffFactor = backoffFactor; return this; }

        /**
         * audioSource stays null unless set here; build() does not require it.
         */
        public RecognizeBuilder setAudioSource(AudioSource audioSource) { this.audioSource = audioSource; return this; }

        /**
         * No checks are made: zero or negative timeouts, sizes and durations pass into the config
         * unchanged.
         */
        public RecognizeConfig build() {
            return new RecognizeConfig(this);
        }
    }
}
