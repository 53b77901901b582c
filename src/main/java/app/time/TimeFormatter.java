/*
 * Formats epoch-millisecond timestamps as yyyyMMddHHmmss strings in the default time zone, using
 * one shared SimpleDateFormat.
 */
package app.time;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeFormatter
{

    private static final Logger logger = LoggerFactory.getLogger(TimeFormatter.class);
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

    public static String formatTime(long timestamp)
    {
        // SimpleDateFormat is not thread-safe, so each call locks the shared instance.
        synchronized (formatter)
        {
            return formatter.format(timestamp);
        }
    }
}
