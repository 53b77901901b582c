/*
 * Entry point for speech recognition: the constructor stores the configs and credentials, builds
 * one OkHttp client that every instance shares through a static field, and creates a fixed thread
 * pool. recognize checks the request, its audio payload and the engine settings, and reports any
 * failure through the network listener. It then builds a RecognizeConfig, wraps everything in a
 * RecognitionTask, records the task in a synchronized list and submits it to the pool. An internal
 * state listener drops the task from the list when it ends by cancel, error or success, and
 * cancelTask lets callers stop a listed task by id.
 */
package app.asr;

import android.content.Context;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;

import app.asr.config.ServerInfo;
import app.asr.config.SliceConfig;
import app.asr.config.TimeoutConfig;
import app.asr.error.TaskErrorCode;
import app.asr.error.TaskException;
import app.asr.task.RecognitionTask;
import app.error.AudioError;
import app.error.RecognizeException;
import app.net.engine.EngineConfig;
import app.net.listener.NetworkListener;
import app.net.listener.ResponseListener;
import app.net.listener.TaskStateListener;
import app.net.model.HttpRequest;
import app.signing.Signer;
import app.util.log.LogUtil;

import audio.RecognizeConfig;
import app.voice.sdk.audio.source.AudioSource;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 语音识别器：调用者可以通过该类的 recognize() 进行语音识别
 *
 */

@NBSInstrumented
public final class AudioRecognizer {

    private final static Logger logger = LoggerFactory.getLogger(AudioRecognizer.class);

    /** 语音识别器使用的Context */
    private final Context context;
    /** 业务方服务器配置 */
    private ServerInfo serverInfo;
    /** 超时配置 */
    private TimeoutConfig timeoutConfig;
    /** 分片配置 */
    private SliceConfig sliceConfig;

    private final Signer credentials;

    /** http封装实现类：设置连接/读写请求超时时间 */
    private  static OkHttpClient httpClient;

    /** 任务执行者*/
    private final ExecutorService executor;

    /** 任务列表 */
    private final List<RecognitionTask> tasks;

    /**
     * 语音识别器的初始化
     * @param context 语音识别的执行上下文
     * @param serverInfo 业务方服务器配置
     * @param timeoutConfig 超时配置
     * @param sliceConfig 分片配置
     * @param credentials 鉴权配置
     * @throws RecognizeException 初始化异常（如网络配置错误）
     */
    public AudioRecognizer(Context context, ServerInfo serverInfo, TimeoutConfig timeoutConfig, SliceConfig sliceConfig, Signer credentials) throws RecognizeException {
        this.context = context;
        this.serverInfo = serverInfo;
        this.timeoutConfig = timeoutConfig;
        this.sliceConfig = sliceConfig;
        this.credentials = credentials;
        try {
            // createHttpClient builds only while the static client is still null, so a second
            // recognizer reuses the first one's timeouts and request limit.
            httpClient = createHttpClient();
        } catch (TaskException e) {
            e.printStackTrace();
            // A dispatcher limit that OkHttp rejects surfaces here as a RecognizeException with
            // code -401 and the OK_HTTP_CLIENT_INIT_FAILED message.
            throw new RecognizeException(e.getCode(), e.getMessage());
        }

        // One worker thread per tail slot; Executors rejects a tailSize of zero or less with
        // IllegalArgumentException, which is not caught here.
        executor = Executors.newFixedThreadPool(sliceConfig.getTailSize());
        // Synchronized because recognize adds tasks while worker threads remove them through the
        // internal listener; iterating still needs an explicit lock, which findTask takes.
        tasks = Collections.synchronizedList(new LinkedList<RecognitionTask>());
    }

    /**
     * Returns the existing static client if one is set; otherwise it configures no redirects, no
     * connection retry and no cache, takes its timeouts from timeoutConfig and caps its dispatcher
     * by the slice settings.
     */
    private OkHttpClient createHttpClient() throws TaskException {
        if (httpClient == null) {
            LogUtil.infoArgs(logger,"configggg : getMaxSliceConcurrentNumber = {}", sliceConfig.getSeqCount() * sliceConfig.getTailSize());
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.followRedirects(false);
            builder.followSslRedirects(false);
            builder.retryOnConnectionFailure(false);
            builder.cache(null);

            // Each hostname check is delegated to the platform's default HttpsURLConnection
            // verifier.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify(hostname, session);
                }
            });

            Dispatcher  okPool = new Dispatcher();
            try {
                // The concurrent request cap is seqCount times tailSize, e.g. 4 and 2 give 8; a
                // product below 1 makes setMaxRequests throw, which is mapped to
                // OK_HTTP_CLIENT_INIT_FAILED.
                okPool.setMaxRequests(sliceConfig.getSeqCount() * sliceConfig.getTailSize());
            } catch (IllegalArgumentException e){
                throw new TaskException(TaskErrorCode.OK_HTTP_CLIENT_INIT_FAILED);
            }
            builder.connectTimeout(timeoutConfig.getConnectTimeout(), TimeUnit.MILLISECONDS);
            builder.readTimeout(timeoutConfig.getReadTimeout(), TimeUnit.MILLISECONDS);
            // The write timeout reuses the read timeout value, because TimeoutConfig keeps no
            // separate write value.
            builder.writeTimeout(timeoutConfig.getReadTimeout(), TimeUnit.MILLISECONDS);
            builder.dispatcher(okPool);
            // The instanceof test is true for this builder, so the client is produced by
            // NBSOkHttp3Instrumentation.builderInit instead of builder.build().
            httpClient = !(builder instanceof OkHttpClient.Builder)?builder.build(): NBSOkHttp3Instrumentation.builderInit(builder) ;
        }
        return httpClient;
    }

    /** 根据请求ID查找 RecognitionTask */
    private RecognitionTask findTask(int requestId){
        // Holds the list's lock while iterating, as a synchronizedList requires for traversal;
        // returns the first task whose request id matches, or null if none does.
        synchronized (tasks) {
            for(RecognitionTask task : tasks){
                if(task.getRequestId() == requestId){
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * 取消语音识别
     * @param requestId 语音识别请求ID
     * @return true 取消成功，false 取消失败
     */
    public boolean cancelTask(int requestId){
        RecognitionTask task = findTask(requestId);
        if(task != null){
            LogUtil.info(logger, "cancel a request, request id = " + requestId);
            // The task is cancelled before it leaves the list; if the internal listener also
            // removes it, the second removal finds no match and changes nothing.
            task.cancel();
            tasks.remove(task);
            return true;
        }
        LogUtil.warn(logger, "can't cancel the request, request id = " + requestId + " is not exist.");
        // Also reached when the task has already ended and the internal listener has removed it.
        return false;
    }


    /**
     * 语音识别（识别流程开始）
     * @param request 语音识别请求
     * @param networkListener 语音识别过程中的网络事件监听
     * @param taskStateListener 语音识别任务状态变化事件监听
     * @param responseListener 语音识别响应错误和响应数据监听事件
     * @param engineConfig 引擎配置
     */
    public void recognize(HttpRequest request, NetworkListener networkListener
            , TaskStateListener taskStateListener, ResponseListener responseListener
            , EngineConfig engineConfig) {
        // A null request is still reported through networkListener, with null passed as the
        // request.
        if(request == null){
            networkListener.onError(request, new RecognizeException(AudioError.AUDIO_RECOGNIZE_REQUEST_NULL), null);
            return;
        }

        AudioSource audioSource = request.getPayload();
        if(audioSource == null){
            networkListener.onError(request, new RecognizeException(AudioError.AUDIO_SOURCE_DATA_NULL), null);
            return;
        }

        // Every engine timeout and the buffer size must be positive; for example, a read timeout
        // of 0 fails with REQUEST_PARA_ERROR before any task is created.
        if(engineConfig.getReadTimeout() <= 0
                || engineConfig.getWriteTimeout() <= 0
                || engineConfig.getConnectTimeout() <= 0
                || engineConfig.getBufferSize() <= 0){
            networkListener.onError(request, new RecognizeException(AudioError.REQUEST_PARA_ERROR), null);
            return;
        }

        // The slice size comes from the recognizer's SliceConfig rather than from the engine
        // config, so all requests of one recognizer share it.
        int sliceSize = sliceConfig.getSliceSize();


        RecognizeConfig.RecognizeBuilder builder = new RecognizeConfig.RecognizeBuilder();
        builder.setConnectTimeout(engineConfig.getConnectTimeout())
                .setWriteTimeout(engineConfig.getWriteTimeout())
                .setReadTimeout(engineConfig.getReadTimeout())
                .setBufferSize(engineConfig.getBufferSize())
                .setEnabled(engineConfig.isEnabled())
                .setVerbose(engineConfig.isVerbose())
                .setCompressed(engineConfig.isCompressed())
                .setMaxDuration(299)
                .setSliceSize(sliceSize)
                .setIdleTimeout(engineConfig.getIdleTimeout())
                .setBackoffFactor(engineConfig.getBackoffFactor())
                .setAudioSource(audioSource)
                ;

        RecognizeConfig config = builder.build();

        // Keeps the task list in step with task outcomes: a task is removed on error and on
        // cancel, on finish only when cancelled, and on success only when the flag is true.
        app.asr.listener.TaskStateListener taskInternalStateListener = new app.asr.listener.TaskStateListener() {
            @Override
            public void onFinish(HttpRequest request, boolean isCanceled) {
                if(isCanceled) {
                    LogUtil.debug(logger, "remove a task = " +  request.getUniqueId());
                    // When no task matches, findTask returns null and remove(null) leaves the list
                    // unchanged.
                    tasks.remove(findTask(request.getUniqueId()));
                }
            }

            @Override
            public void onError(HttpRequest request) {
                LogUtil.debug(logger, "remove a task = " +  request.getUniqueId());
                tasks.remove(findTask(request.getUniqueId()));

            }

            @Override
            public void onCancel(HttpRequest request) {
                LogUtil.debug(logger, "remove a task = " +  request.getUniqueId());
                tasks.remove(findTask(request.getUniqueId()));
            }

            @Override
            public void onSuccess(HttpRequest request, boolean success) {
                if(success){
                    LogUtil.debug(logger, "remove a task = " +  request.getUniqueId());
                    tasks.remove(findTask(request.getUniqueId()));
                }
            }
        };



        // The internal listener later looks up this task by request.getUniqueId(), which findTask
        // compares with each task's getRequestId().
        RecognitionTask task = new RecognitionTask(request,config, context, taskInternalStateListener, httpClient, credentials, null, serverInfo, sliceConfig);


        // Listeners are attached before the task is listed and submitted, so they are in place
        // when it first runs.
        task.setNetworkListener(networkListener);
        task.setTaskStateListener(taskStateListener);
        task.setResponseListener(responseListener);

        LogUtil.info(logger, "an audio recognize task(requestId = "
                + task.getRequestId() + ") has been initialed.");
        // Listed before submission so that cancelTask and the internal listener can find it as
        // soon as it runs; adding it after submit could let a fast task finish first and then stay
        // in the list.
        tasks.add(task);

        LogUtil.info(logger, "an audio recognize task(requestId = "
                + task.getRequestId() + ") has been add to the list");
        // Runs on the fixed pool; while all tailSize threads are busy, the task waits in the
        // pool's queue.
        executor.submit(task);

        LogUtil.info(logger, "an audio recognize task(requestId = "
                + task.getRequestId() + ") has been submit");
    }
}
