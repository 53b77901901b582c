package app.route;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import java.util.Arrays;
import java.util.List;

/**
 * Turns a URL a web page asks to navigate to into a screen: web addresses open in the help web
 * page, any other URL names its screen by its route path, with its query as string extras. Only
 * the screens the bridge opens for web pages (the help page and the payment page) are opened; any
 * other route is ignored.
 */
public class UrlRouteMap {

    private static final List<String> PAGE_ROUTES = Arrays.asList("/app/help", "/appcommon/payment");

    public static void route(Context context, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            ARouter.getInstance().build("/app/help").withString("url", url).navigation(context);
            return;
        }
        String path = uri.getPath();
        if (!TextUtils.isEmpty(uri.getHost()) && scheme != null) {
            path = "/" + uri.getHost() + (path == null ? "" : path);
        }
        if (TextUtils.isEmpty(path) || !PAGE_ROUTES.contains(path)) {
            return;
        }
        Postcard postcard = ARouter.getInstance().build(path);
        for (String name : uri.getQueryParameterNames()) {
            postcard.withString(name, uri.getQueryParameter(name));
        }
        postcard.navigation(context);
    }
}
