// Stands for the olog logging library (com.winom.olog): short static error call, forwarded to Logger.
package com.winom.olog;

public class OLog {
    public static void e(String tag, String msg) {
        Logger.log(Logger.ERROR, tag, msg, null);
    }
}
