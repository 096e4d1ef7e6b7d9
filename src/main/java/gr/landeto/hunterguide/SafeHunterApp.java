/*
 * Keeps one Volley request queue and one image loader for the whole process, both created on first
 * use, and on first run saves a device id in preferences. Every request passes through
 * addToRequestQueue, which tags it so that cancelPendingRequests can later drop it by that tag.
 * The queue's HurlStack takes this object as its URL rewriter, so rewriteUrl sees each request's
 * URL before it is sent. getInstance returns null until onCreate has run.
 */
package gr.landeto.hunterguide;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue and image loader, and
 * stores the device id in the "imei" preferences that LoginActivity reads.
 * <p/>
 * When the system property "hunterguide.server" is given (for instance
 * http://127.0.0.1:8080), every request goes to that server instead of the
 * service's host, with the same path and query.
 */
public class SafeHunterApp extends Application implements HurlStack.UrlRewriter {
    /**
     * Default tag for requests queued without one, so cancelPendingRequests(TAG) drops all of
     * those.
     */
    private static final String TAG = SafeHunterApp.class.getSimpleName();

    /**
     * Set in onCreate, which the platform runs before any activity or service of the app.
     */
    private static SafeHunterApp sInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        SharedPreferences prefs = getSharedPreferences("imei", MODE_PRIVATE);
        // Written only when the key is absent, so the first stored id is kept on later starts even
        // if Utility.getIMEI would now return something else.
        if (!prefs.contains("IMEI")) {
            prefs.edit().putString("IMEI", Utility.getIMEI(this)).apply();
        }
    }

    public static synchronized SafeHunterApp getInstance() {
        return sInstance;
    }

    @Override
    public String rewriteUrl(String originalUrl) {
        // Read on every call and never cached, so setting or clearing the property changes where
        // the next request goes.
        String server = System.getProperty("hunterguide.server");
        return server == null ? originalUrl : originalUrl.replaceFirst("^https?://[^/]+", server);
    }

    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Passing this as the rewriter sends every request's URL through rewriteUrl.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(this));
        }
        return mRequestQueue;
    }

    public synchronized ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the limit of 20 counts bitmaps, not bytes, and the
                // least recently used one is evicted first.
                private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag == null ? TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, null);
    }

    public void cancelPendingRequests(Object tag) {
        // If nothing was ever queued there is nothing to cancel, and the check avoids creating a
        // queue just to cancel it.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
