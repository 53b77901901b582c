// Stand-in for Aliyun OSS SDK OSSClient: signed PUT of a file's bytes over OkHttp 3 to endpoint/bucket/key (path style), with progress callbacks.
package com.alibaba.sdk.android.oss;

import android.content.Context;
import android.util.Base64;

import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Unlike the SDK, which addresses a bucket as a subdomain of the endpoint, this stub puts the
 * bucket and key in the URL path. A failed call is never retried here, while the SDK retries it up
 * to its configured error retry count.
 */
public class OSSClient {
    private static final String CONTENT_TYPE = "application/octet-stream";
    private static final long PROGRESS_STEP = 64 * 1024;

    private final String endpoint;
    private final OSSCredentialProvider credentialProvider;
    private final OkHttpClient httpClient;
    private final Semaphore concurrency;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider, ClientConfiguration conf) {
        String url = endpoint.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.endpoint = url;
        this.credentialProvider = credentialProvider;
        ClientConfiguration configuration = conf == null ? new ClientConfiguration() : conf;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(configuration.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(configuration.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(configuration.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .build();
        this.concurrency = new Semaphore(Math.max(1, configuration.getMaxConcurrentRequest()), true);
    }

    /** Uploads the request's file in one PUT. */
    public PutObjectResult putObject(final PutObjectRequest request) throws ClientException, ServiceException {
        Response response = put(request.getBucketName(), request.getObjectKey(), request.getUploadFilePath(),
                (current, total) -> {
                    if (request.getProgressCallback() != null) {
                        request.getProgressCallback().onProgress(request, current, total);
                    }
                });
        return new PutObjectResult(response.code(), response.header("ETag"));
    }

    /** Uploads a large file; the bytes go to the same bucket/key address as putObject. */
    public CompleteMultipartUploadResult multipartUpload(final MultipartUploadRequest request) throws ClientException, ServiceException {
        // The SDK starts a multipart upload, sends the file in parts of the request's part size,
        // then completes it. This stub ignores the part size and sends one PUT, so the result
        // carries that PUT's status and ETag.
        Response response = put(request.getBucketName(), request.getObjectKey(), request.getUploadFilePath(),
                (current, total) -> {
                    if (request.getProgressCallback() != null) {
                        request.getProgressCallback().onProgress(request, current, total);
                    }
                });
        return new CompleteMultipartUploadResult(response.code(), response.header("ETag"));
    }

    private interface Progress {
        void onProgress(long current, long total);
    }

    private Response put(String bucket, String key, String filePath, Progress progress) throws ClientException, ServiceException {
        if (filePath == null || !new File(filePath).isFile()) {
            throw new ClientException("upload file does not exist: " + filePath);
        }
        HttpUrl base = HttpUrl.parse(endpoint);
        if (base == null) {
            throw new ClientException("bad endpoint: " + endpoint);
        }
        HttpUrl url = base.newBuilder().addPathSegment(bucket).addPathSegments(key).build();
        OSSFederationToken token = credentialProvider instanceof OSSFederationCredentialProvider
                ? ((OSSFederationCredentialProvider) credentialProvider).getValidFederationToken()
                : credentialProvider.getFederationToken();
        if (token == null) {
            throw new ClientException("can not get a federation token");
        }
        String date = httpDate();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Date", date)
                .header("Content-Type", CONTENT_TYPE);
        String canonicalHeaders = "";
        if (token.getSecurityToken() != null) {
            builder.header("x-oss-security-token", token.getSecurityToken());
            canonicalHeaders = "x-oss-security-token:" + token.getSecurityToken() + "\n";
        }
        String stringToSign = "PUT\n\n" + CONTENT_TYPE + "\n" + date + "\n" + canonicalHeaders + "/" + bucket + "/" + key;
        builder.header("Authorization", "OSS " + token.getTempAK() + ":" + sign(token.getTempSK(), stringToSign));
        builder.put(new FileBody(new File(filePath), progress));
        try {
            concurrency.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ClientException("interrupted", e);
        }
        try {
            Response response = httpClient.newCall(builder.build()).execute();
            if (!response.isSuccessful()) {
                String body = response.body() != null ? response.body().string() : null;
                response.close();
                // The message here is the HTTP reason phrase, and the error body is passed on
                // unparsed. The SDK reads the OSS error code, message and request id out of that
                // XML body.
                throw new ServiceException(response.code(), response.message(), body);
            }
            response.close();
            return response;
        } catch (IOException e) {
            throw new ClientException(e.toString(), e);
        } finally {
            concurrency.release();
        }
    }

    private static String httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static String sign(String secret, String stringToSign) throws ClientException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new ClientException("can not sign the request", e);
        }
    }

    /** The file's bytes, reporting progress as they are written. */
    private static final class FileBody extends RequestBody {
        private final File file;
        private final Progress progress;

        FileBody(File file, Progress progress) {
            this.file = file;
            this.progress = progress;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse(CONTENT_TYPE);
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = file.length();
            long written = 0;
            try (Source source = Okio.source(file)) {
                long read;
                while ((read = source.read(sink.buffer(), PROGRESS_STEP)) != -1) {
                    written += read;
                    sink.flush();
                    progress.onProgress(written, total);
                }
            }
        }
    }
}
