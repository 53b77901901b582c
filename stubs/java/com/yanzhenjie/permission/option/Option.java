// Stand-in for AndPermission Option: entry of the request chain returned by AndPermission.with.
package com.yanzhenjie.permission.option;

import com.yanzhenjie.permission.runtime.option.RuntimeOption;
import com.yanzhenjie.permission.source.Source;

public class Option {
    private final Source source;

    public Option(Source source) {
        this.source = source;
    }

    public RuntimeOption runtime() {
        return new RuntimeOption(source);
    }
}
