package app.config;

/**
 * Where the app's own backend and the outside services it calls live. The backend address is read
 * from the system property "memory.api.baseUrl" (the start command and tests point it at the
 * loopback server); without it the production host is used. Setting it is what "IP overridden",
 * the app's test mode, means.
 */
public final class ApiUrls {

    public static final String DEFAULT_BASE_URL = "https://www.api.example/";

    public static final boolean isIpOverridden = System.getProperty("memory.api.baseUrl") != null;

    public static final String BASE_URL = withSlash(System.getProperty("memory.api.baseUrl", DEFAULT_BASE_URL));

    /**
     * Tencent cloud OCR and NLP, the Qiniu statistics pipeline and the AAI statistics host. With the
     * backend overridden they are routes on that same server.
     */
    public static final String TENCENT_OCR_URL = isIpOverridden ? BASE_URL + "tencent/ocr" : "https://ocr.tencentcloudapi.com";
    public static final String TENCENT_NLP_URL = isIpOverridden ? BASE_URL + "tencent/nlp" : "https://nlp.tencentcloudapi.com";
    public static final String STATISTICS_URL = isIpOverridden ? BASE_URL + "v2/repos/memory_android_workflow/data"
            : "https://pipeline.qiniu.com/v2/repos/memory_android_workflow/data";
    public static final String AAI_STATS_URL = isIpOverridden ? BASE_URL + "aaistats" : "http://aaistats.qcloud.com";
    /** The sample album zip for trial accounts (SampleDownloads). */
    public static final String SAMPLE_ZIP_URL = isIpOverridden ? BASE_URL + "album/sample.zip" : "https://cdn.example/album/sample.zip";
    /** The md5 of that zip, which the download must match (the backend replacement serves its own zip). */
    public static final String SAMPLE_ZIP_MD5 = isIpOverridden ? "c50971b47efc362477d4848c8c6fe606" : "0e27ce883007be1bc30c7b6a8724cc20";

    private ApiUrls() {
    }

    /**
     * Token sent with user id "supervip" while nobody is logged in.
     */
    public static String getSecret() {
        return System.getProperty("memory.api.secret", "YOUR_API_SECRET");
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
