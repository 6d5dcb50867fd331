/*
 * Fetches a bitmap for a URL on a new thread per request. It looks in the in-memory cache first,
 * otherwise decodes the HTTP response, and caches any decoded bitmap under its URL. The result is
 * posted to a main-thread handler, which sets it on the view only if the view's tag still holds
 * that URL, so a view asked for a newer image keeps it. The listener is called on the main thread
 * once per request, whether or not a bitmap was shown.
 */
package com.calteto.m60e034f36;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Shows an image from a URL in an ImageView: fetched off the UI thread, kept in a MemoryCache
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnImageLoadedListener onImageLoadedListener;

    public interface OnImageLoadedListener {
        void onImageLoaded();
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        onImageLoadedListener = listener;
    }

    public void clearCache() {
        memoryCache.clear();
    }

    // Shows the placeholder (0: none) until the image has been fetched, unless the view has been asked
    // for another since, then tells the listener
    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        if (placeholder != 0) {
            imageView.setImageResource(placeholder);
        }
        // The tag is the view's latest requested URL; the posted check compares against it, since
        // an older request may finish later.
        imageView.setTag(url);
        new Thread() {
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                        if (onImageLoadedListener != null) {
                            onImageLoadedListener.onImageLoaded();
                        }
                    }
                });
            }
        }.start();
    }

    private Bitmap getBitmap(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            // Any failure yields null: the placeholder stays and nothing is cached, so a later
            // request for the same URL fetches again.
            return null;
        }
    }
}
