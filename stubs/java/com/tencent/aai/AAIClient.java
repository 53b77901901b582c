// Stand-in for the Tencent cloud speech SDK's AAIClient: records the request's audio and posts it, slice by slice, to the backend's /asr route (app.config.ApiUrls), reporting the answers through the listener.
package com.tencent.aai;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.aai.config.ClientConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.config.ApiUrls;
import app.config3.AudioConfig;
import app.error.AudioError;
import app.error.RecognizeException;
import app.error.RecognizeResult;
import app.net.engine.EngineConfig;
import app.net.listener.NetworkListener;
import app.net.model.HttpRequest;
import app.net.model.ServerError;
import app.net.task.ApiRequest;
import app.signing.Signer;
import app.voice.sdk.audio.source.AudioSource;
import audio.error.AudioRecognizeException;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AAIClient {
    /** One slice of audio is posted every second of recording. */
    private static final int SLICE_MILLIS = 1000;
    /** A sentence (segment) is closed after this much audio, and the next one starts empty. */
    private static final int SEGMENT_MILLIS = 30000;
    private static final MediaType PCM = MediaType.parse("application/octet-stream");

    private final int appId;
    private final int projectId;
    private final String secretId;
    private final Signer signer;
    private final OkHttpClient httpClient;
    private final ExecutorService executor;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    public AAIClient(Context context, int appId, int projectId, String secretId, Signer signer) throws RecognizeException {
        if (secretId == null || signer == null) {
            throw new RecognizeException(AudioError.REQUEST_PARA_ERROR);
        }
        this.appId = appId;
        this.projectId = projectId;
        this.secretId = secretId;
        this.signer = signer;
        okhttp3.Dispatcher dispatcher = new okhttp3.Dispatcher();
        dispatcher.setMaxRequests(ClientConfiguration.getMaxRecognizeSliceConcurrentNumber());
        this.httpClient = new OkHttpClient.Builder().dispatcher(dispatcher)
                .connectTimeout(AudioConfig.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(AudioConfig.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();
        this.executor = Executors.newFixedThreadPool(ClientConfiguration.getMaxAudioRecognizeConcurrentNumber());
    }

    /**
     * Starts recording the request's payload and recognising it. Slice answers go to onResponse (text of
     * the current sentence so far), closed sentences to onRetry, failures to onError.
     */
    public void startAudioRecognize(HttpRequest request, NetworkListener listener, EngineConfig config) {
        if (request == null) {
            listener.onError(null, new RecognizeException(AudioError.AUDIO_RECOGNIZE_REQUEST_NULL), null);
            return;
        }
        if (request.getPayload() == null) {
            listener.onError(request, new RecognizeException(AudioError.AUDIO_SOURCE_DATA_NULL), null);
            return;
        }
        Session session = new Session(request, listener);
        sessions.put(request.getUniqueId(), session);
        executor.execute(session);
    }

    /** Stops the recognition of that request id without further callbacks; false when none runs. */
    public boolean cancelAudioRecognize(int requestId) {
        Session session = sessions.remove(requestId);
        if (session == null) {
            return false;
        }
        session.cancelled = true;
        return true;
    }

    private final class Session implements Runnable {
        final HttpRequest request;
        final NetworkListener listener;
        final String voiceId = java.util.UUID.randomUUID().toString().replace("-", "");
        volatile boolean cancelled;
        int seq;

        Session(HttpRequest request, NetworkListener listener) {
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            AudioSource source = request.getPayload();
            try {
                source.start();
            } catch (AudioRecognizeException | RuntimeException e) {
                sessions.remove(request.getUniqueId());
                listener.onError(request, new RecognizeException(AudioError.AUDIO_RECORD_START_FAILED), null);
                return;
            }
            int bytesPerSecond = AudioConfig.getSampleRate() * 2;
            int sliceBytes = bytesPerSecond * SLICE_MILLIS / 1000;
            int segmentBytes = bytesPerSecond * SEGMENT_MILLIS / 1000;
            ByteArrayOutputStream segment = new ByteArrayOutputStream();
            int posted = 0;
            short[] buffer = new short[Math.max(source.getBufferLength(), 160)];
            try {
                while (!cancelled) {
                    int read = source.read(buffer, buffer.length);
                    if (read < 0) {
                        fail(new RecognizeException(AudioError.AUDIO_RECORD_START_FAILED));
                        return;
                    }
                    if (read == 0) {
                        Thread.sleep(20);
                        continue;
                    }
                    for (int i = 0; i < read; i++) {
                        // 16-bit little-endian PCM.
                        segment.write(buffer[i] & 0xff);
                        segment.write((buffer[i] >> 8) & 0xff);
                    }
                    boolean closing = segment.size() >= segmentBytes;
                    if (segment.size() - posted >= sliceBytes || closing) {
                        ServerError result = post(segment.toByteArray(), closing);
                        if (cancelled) {
                            return;
                        }
                        if (result == null) {
                            return;
                        }
                        if (closing) {
                            listener.onRetry(request, result, result.getRetryCount());
                            segment.reset();
                            posted = 0;
                        } else {
                            listener.onResponse(request, result, result.getRetryCount());
                            posted = segment.size();
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                sessions.remove(request.getUniqueId());
                try {
                    source.stop();
                } catch (RuntimeException ignored) {
                    // The recorder may already be released.
                }
            }
        }

        /** Posts the sentence's audio so far; the answer's text is the sentence's text. Null after a reported failure. */
        private ServerError post(byte[] audio, boolean end) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("appid", String.valueOf(appId));
            params.put("projectid", String.valueOf(projectId));
            params.put("secretid", secretId);
            params.put("engine_model_type", String.valueOf(request.getEngine() == null ? "" : request.getEngine().getModel()));
            params.put("voice_id", voiceId);
            params.put("seq", String.valueOf(seq));
            params.put("end", end ? "1" : "0");
            params.put("timestamp", String.valueOf(request.getTimestamp()));
            params.put("nonce", String.valueOf(request.getNonce()));
            // Each slice goes to the app's own backend asr route, whereas the real SDK sends audio
            // straight to Tencent's cloud recognition service.
            ApiRequest apiRequest = new ApiRequest(ApiUrls.BASE_URL + "asr/", params, new HashMap<>());
            String url = apiRequest.buildUrl();
            apiRequest.addHeader("Authorization", signer.sign("POST" + url.replaceFirst("^https?://", "")));
            Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(PCM, audio));
            for (Map.Entry<String, String> header : apiRequest.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            try (Response response = httpClient.newCall(builder.build()).execute()) {
                String body = response.body() == null ? "" : response.body().string();
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                int code = json.has("code") ? json.get("code").getAsInt() : -1;
                String message = json.has("message") ? json.get("message").getAsString() : "";
                String text = json.has("text") ? json.get("text").getAsString() : "";
                if (!response.isSuccessful() || code != 0) {
                    fail(null);
                    return null;
                }
                // traceId = voice id, retryCount = slice number, reason = recognised text, source = raw answer.
                return new ServerError(voiceId, seq++, text, code, message, body);
            } catch (IOException | RuntimeException e) {
                // -301: the server could not be reached or its answer was not JSON.
                fail(new RecognizeException(-301, "server connect failed: " + e));
                return null;
            }
        }

        private void fail(RecognizeException error) {
            sessions.remove(request.getUniqueId());
            if (!cancelled) {
                listener.onError(request, error, error == null ? new RecognizeResult() : null);
            }
        }
    }
}
