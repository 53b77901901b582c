/*
 * Holds the statistics server base address in a public static, non-final field that callers may
 * reassign.
 */
package app.stats.config;

/**
 * Statistic Config
 *
 */

public class StatsConfig{

    public static String serverUrl = "http://aaistats.qcloud.com";
}
