/*
 * Holds the one ThumbDao, built eagerly when the class loads, so the app context must be set
 * before CacheManager is first touched.
 */
package app.thumbcache;

import android.content.Context;

import app.util.AppProperties;

public class CacheManager {

    private static CacheManager instance = new CacheManager();
    private ThumbDao thumbDao;

    private CacheManager() {
        Context context = AppProperties.getInstance().getContext();
        ThumbDbHelper thumbDbHelper = new ThumbDbHelper(context);
        thumbDao = new ThumbDao(thumbDbHelper);
    }

    public static CacheManager getInstance() {
        return instance;
    }

    public ThumbDao getThumbDao() {
        return thumbDao;
    }
}
