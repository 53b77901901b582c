package app.config;

import java.util.Locale;

/**
 * Builds the addresses of the H5 pages (/teacher/index.html, /parent/index.html, /friend/index.html).
 * The web base is the system property "memory.web.baseUrl"; otherwise the overridden backend's
 * /static folder in test mode, or the production web host.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    public static String getBaseUrl() {
        String base = System.getProperty("memory.web.baseUrl");
        if (base == null) {
            base = ApiUrls.isIpOverridden ? ApiUrls.BASE_URL + "static" : "https://www.web.example";
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * path starts with "/"; arguments, when given, fill its format specifiers.
     */
    public static String buildUrl(String path, Object... args) {
        return getBaseUrl() + (args == null || args.length == 0 ? path : String.format(Locale.US, path, args));
    }

    public static String buildFormattedUrl(String format, Object... args) {
        return getBaseUrl() + String.format(Locale.US, format, args);
    }
}
