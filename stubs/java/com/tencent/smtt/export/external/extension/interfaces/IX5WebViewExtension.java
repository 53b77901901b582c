// Stand-in for Tencent X5 IX5WebViewExtension: extension calls of the X5 core (never present here, see WebView.getX5WebViewExtension).
package com.tencent.smtt.export.external.extension.interfaces;

import android.os.Bundle;

public interface IX5WebViewExtension {
    Object invokeMiscMethod(String method, Bundle data);
}
