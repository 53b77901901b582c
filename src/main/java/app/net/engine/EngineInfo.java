/*
 * Describes the engine a request targets: a model type, a sample rate and a channel count, all
 * fixed at construction, plus a version that is always 1.
 */
package app.net.engine;

public class EngineInfo {
    private int version = 1;
    private EngineModelType model;
    private int sampleRate;
    private int channels;

    public EngineInfo(EngineModelType model, int sampleRate, int channels) {
        this.model = model;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public EngineModelType getModel() {
        return model;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getVersion() {
        return version;
    }
}
