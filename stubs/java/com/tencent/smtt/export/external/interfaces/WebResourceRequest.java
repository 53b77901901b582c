// Stand-in for Tencent X5 WebResourceRequest: the request of a navigation (only its URL is read).
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
    Uri getUrl();
}
