// Stands for the olog logging library (com.winom.olog): where Logger writes its log files.
package com.winom.olog;

public class LogConfig {
    final String dir;
    final String prefix;
    final String suffix;

    public LogConfig(String dir, String prefix, String suffix) {
        this.dir = dir;
        this.prefix = prefix;
        this.suffix = suffix;
    }
}
