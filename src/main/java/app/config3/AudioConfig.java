/*
 * Holds process-wide audio settings as static fields with fixed defaults. Only the retry and
 * thread counts can change at runtime, each through a setter that ignores out-of-range values
 * without signalling an error.
 */
package app.config3;

public class AudioConfig
{

    private static boolean enabled = true;
    private static int retryCount = 2;
    private static int threadCount = 5;
    private static int sampleRate = 16000;
    private static int recognizeTimeout = 5000;
    private static int connectTimeout = 5000;
    private static int readTimeout = 5000;
    private static int chunkSize = 100;

    public static int getConnectTimeout()
    {
        return connectTimeout;
    }

    public static int getRecognizeTimeout()
    {
        return recognizeTimeout;
    }

    /**
     * Returns the same value as getRecognizeTimeout, because no separate silence timeout is
     * stored.
     */
    public static int getSilenceTimeout()
    {
        return recognizeTimeout;
    }

    public static int getReadTimeout()
    {
        return readTimeout;
    }

    public static int getSampleRate()
    {
        return sampleRate;
    }

    public static int getChunkSize()
    {
        return chunkSize;
    }

    public static int getRetryCount()
    {
        return retryCount;
    }

    public static int getThreadCount()
    {
        return threadCount;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void setRetryCount(int retryCount)
    {
        // The accepted range is 1 to 5 inclusive; for example, 0 or 6 leaves the current count
        // unchanged.
        if (retryCount < 1 || retryCount > 5)
        {
            return;
        }
        AudioConfig.retryCount = retryCount;
    }

    public static void setThreadCount(int threadCount)
    {
        // The accepted range is 1 to 10 inclusive; any other value keeps the previous count, so
        // callers cannot tell the call was rejected.
        if (threadCount < 1 || threadCount > 10)
        {
            return;
        }
        AudioConfig.threadCount = threadCount;
    }

    public static String getVersion()
    {
        return "2.1.5";
    }
}
