/*
 * Sends one ApiRequest as an HTTP POST through OkHttp, parses a successful reply with a
 * ResponseParser and reports each stage to a TaskCallback. execute() submits the task to the
 * executor; call() runs one attempt and hands any failure to retry(), which re-enters call() on
 * the same thread. A TaskState field keeps a finished task from running again. cancel(), which may
 * come from another thread, sets a volatile flag and aborts both the active call and the future.
 */
package app.net.task;

import app.net.callback.ResponseParser;
import app.net.error.NetworkErrorCode;
import app.net.error.NetworkException;
import app.net.model.StatusResponse;
import app.util.log.LogUtil;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkTask<T extends StatusResponse> implements Callable<T> {

    enum TaskState {
        WAITING(0, "waiting"),
        SENDING(1, "sending"),
        SUCCEED(2,"succeed"),
        CANCEL(3, "cancel"),
        RETRY(4, "retry"),
        FAILED(5, "failed");

        TaskState(int code, String label) {

        }
    }
    private final Logger logger = LoggerFactory.getLogger(NetworkTask.class);

    private final ExecutorService executor;
    private final OkHttpClient httpClient;
    private final ApiRequest request;
    private final ResponseParser<T> parser;

    private volatile Call activeCall;
    private TaskCallback listener;
    private Future<T> future;

    /**
     * Checked in call() and retry(), so a cancelled task stops retrying and reports no success.
     */
    private volatile boolean cancelled = false;
    private T result;
    private TaskState state;
    /**
     * Counts repeats after the first attempt; retry() stops at 2, so a task makes at most three
     * attempts.
     */
    private int retryCount = 0;

    public NetworkTask(ExecutorService executor, OkHttpClient httpClient, ApiRequest request, ResponseParser<T> parser) {
        this.executor = executor;
        this.httpClient = httpClient;
        this.request = request;
        this.parser = parser;
        this.state = TaskState.WAITING;
    }

    private void notifyCancelled(boolean interrupt) {
        this.state = TaskState.CANCEL;
        if(this.listener != null) {
            this.listener.onCancel(request, interrupt);
        }
    }

    private void notifyFailure(NetworkException error) {
        this.state = TaskState.FAILED;
        if(this.listener != null) {
            this.listener.onFailure(request, error);
        }
    }

    private void notifyError(int code, String message) {
        this.state = TaskState.FAILED;
        if(this.listener != null) {
            this.listener.onError(request, code, message);
        }
    }

    private void notifySuccess(T response) {
        LogUtil.info(logger, "handle on response in network task.");
        this.state = TaskState.SUCCEED;
        if(this.listener != null) {
            this.listener.onSuccess(request, response);
        }
    }

    /**
     * Returns silently if the task is cancelled. Otherwise, while fewer than two retries have run
     * and no result exists, it counts up, calls onRetry and re-enters call(). The first two
     * failures raise the count to 1 and 2 and start attempts 2 and 3; a third failure calls
     * onFailure with its error.
     */
    private void retry(NetworkException error) {
        LogUtil.debug(logger, "handle on retry. times = " + this.retryCount);
        if(this.cancelled) {
            return;
        }
        // This also overrides the FAILED state set by notifyError, so the re-entered call() passes
        // its state guard and skips onSending.
        if(this.state != TaskState.RETRY) {
            this.state = TaskState.RETRY;
        }
        if(this.retryCount < 2 && this.result == null) {
            this.retryCount += 1;
            if(this.listener != null) {
                this.listener.onRetry(request, this.retryCount);
            }
            call();
        } else {
            notifyFailure(error);
        }
    }

    private void notifySending() {
        this.state = TaskState.SENDING;
        if(this.listener != null) {
            this.listener.onSending(request);
        }
    }

    @Override
    public T call() {
        // Only WAITING or RETRY may proceed; the first pass moves to SENDING, so calling call()
        // again on the same task returns null without sending.
        if(!(this.state == TaskState.WAITING) && !(this.state == TaskState.RETRY)) {
            LogUtil.info(logger, "the network task has been executed or is not retrying..");
            return null;
        }
        if(this.state == TaskState.WAITING) {
            notifySending();
        }
        String url = request.buildUrl();
        LogUtil.info(logger, url);
        Headers headers = request.getHeaders() == null ? new Headers.Builder().build() : Headers.of(request.getHeaders());
        LogUtil.info(logger, headers.toString());
        RequestBody body = request.getBody();

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.headers(headers);
        builder.post(body);
        Request httpRequest = builder.build();

        LogUtil.debug(logger,"prepare send a http request.");
        Response httpResponse = null;
        try {
            this.activeCall = this.httpClient.newCall(httpRequest);
            // If cancel() ran before this call object existed, cancelling it here makes execute()
            // throw an IOException, which is handled below as a cancellation.
            if(this.cancelled) {
                this.activeCall.cancel();
            }
            httpResponse = this.activeCall.execute();
            if(httpResponse == null) {
                LogUtil.warn(logger, "the server response is null.");
                retry(new NetworkException(NetworkErrorCode.SERVER_CONNECT_FAILED));
                return null;
            }

            if (!httpResponse.isSuccessful()) {
                LogUtil.error(logger, "HTTP code is error, code=" + httpResponse.code() + ", message=" + httpResponse.message());
                // 通知错误回调
                notifyError(httpResponse.code(), httpResponse.message());
                // onError fires for every non-2xx reply; unless the task is cancelled, retry()
                // then either starts another attempt or ends with onFailure, so the last failing
                // attempt reports both.
                if(!this.cancelled) {
                    retry(new NetworkException(httpResponse.code(), httpResponse.message()));
                    // A repeat attempt's outcome is stored in result and sent through onSuccess,
                    // but this call still returns null.
                    return null;
                } else {
                    this.result = null; // 取消状态下结果丢弃
                }
            } else {
                LogUtil.info(logger, "http response is success..");
                T response = null;
                try {
                    // A parse failure ends the task with onFailure and is not retried.
                    response = this.parser.parse(httpResponse);
                } catch (NetworkException ex) {
                    LogUtil.warn(logger, "transfer http response to aai result failed..");
                    notifyFailure(ex);
                    return null;
                }
                // A cancel that arrives during parsing drops the parsed reply without calling
                // onSuccess.
                if(this.cancelled) {
                    return null;
                }
                notifySuccess(response);
                this.result = response;
            }
        } catch (IOException e) {
            // I/O failures, timeouts included, are retried unless the task is cancelled; a
            // cancelled call's exception also lands here and just clears the result.
            if(!this.cancelled) {
                e.printStackTrace();
                LogUtil.warn(logger, "task execute with exception, the network task is retry..");
                retry(new NetworkException(NetworkErrorCode.SERVER_CONNECT_FAILED));
                return null;
            }
            // 取消状态下结果丢弃
            this.result = null;
        } finally {
            if (httpResponse != null) {
                if(httpResponse.body() != null) {
                    httpResponse.body().close();
                }
                httpResponse.close();
            }
        }
        return this.result;
    }

    /**
     * Returns false on a second call. Otherwise it aborts any request in flight and cancels the
     * future with interruption, passing that cancel's result both to onCancel and back to the
     * caller; the result is false if execute() was never called.
     */
    public boolean cancel() {
        if(this.cancelled) {
            LogUtil.warn(logger, "the network task has been cancelled before..");
            return false;
        }
        // 设置取消标志位为true
        this.cancelled = true;
        // 如果在发送请求期间,立即取消请求
        if(this.activeCall != null) {
            this.activeCall.cancel();
        }
        // 接口请求任务在队列且future没有执行期间,立即取消
        boolean cancelled = false;
        if(this.future != null) {
            cancelled = this.future.cancel(true);
        }
        notifyCancelled(cancelled);
        if(this.future != null && this.future.isCancelled()) {
            LogUtil.info(logger, "the network cancelled success..");
        } else {
            LogUtil.info(logger, "the network cancelled failed..");
        }
        return cancelled;
    }

    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns result at once without waiting on the future, so a fresh task gives null and
     * outcomes reach the caller through the listener.
     */
    public T execute() throws NetworkException {
        this.future = this.executor.submit(this);
        return this.result;
    }
}
