package app.config;

import app.util.AppProperties;

/**
 * The app's directories on storage, under the storage directory MemoryApplication passes to
 * AppProperties.init (its app tag). Read only after that init; MemoryApplication creates them.
 */
public final class PathConfig {
    public static final String baseDir = AppProperties.getInstance().getAppTag();
    public static final String glideCacheDir = baseDir + "/glide";
    public static final String logDir = baseDir + "/log";

    private PathConfig() {
    }
}
