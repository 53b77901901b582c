/*
 * Request carrying a URL, an EngineInfo and an AudioSource payload, always created with type 0
 * through HttpRequestBuilder. The builder starts from a default engine and lets the caller replace
 * the engine and payload before build() copies its fields into the private constructor.
 */
package app.net.model;

import app.voice.sdk.audio.source.AudioSource;
import app.net.engine.EngineInfo;
import app.net.engine.EngineModelType;

public class HttpRequest extends BaseRequest {
    private String url;
    private EngineInfo engine;
    private AudioSource payload;

    public EngineInfo getEngine() {
        return engine;
    }

    public AudioSource getPayload() {
        return payload;
    }

    public String getUrl() {
        return url;
    }

    private HttpRequest(String url, EngineInfo engine, AudioSource payload) {
        super(0);
        this.url = url;
        this.engine = engine;
        this.payload = payload;
    }

    public static class HttpRequestBuilder {
        String url;
        EngineInfo engine;
        AudioSource payload;

        public HttpRequestBuilder() {
            // The default engine is the 16k model with sample rate 0 and one channel, used unless
            // setEngine replaces it.
            engine = new EngineInfo(EngineModelType.EngineModelType16K, 0, 1);
        }

        public HttpRequest build() {
            return new HttpRequest(this.url, this.engine, this.payload);
        }

        public HttpRequestBuilder setPayload(AudioSource audioSource) {
            this.payload = audioSource;
            return this;
        }

        public HttpRequestBuilder setEngine(EngineInfo engine) {
            this.engine = engine;
            return this;
        }
    }
}
