package com.inter.firesdklib.image.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.inter.firesdklib.image.core.assist.FailReason;
import com.inter.firesdklib.image.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The SDK's image engine, handing the work to Universal Image Loader.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private DisplayImageOptions mOptions;

    /**
     * Synchronized lazy creation, so concurrent first calls still build only one instance.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
    }

    /**
     * Must run before loadImage or displayImage. Until then mOptions is null, and Universal Image
     * Loader refuses to load before init.
     */
    public void initImageEngine(Context context) {
        // callbacks go to the main thread, whichever thread starts the load
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .handler(new Handler(Looper.getMainLooper()))
                .build();
        // Uses the application context so the library's singleton configuration does not hold an
        // Activity.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(mOptions)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    }

    public void loadImage(String url, final ImageLoadingListener listener) {
        // Wraps the library's listener in the SDK's own, so callers need only this package's
        // types. listener must not be null, or the first callback throws.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, mOptions,
                new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        listener.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        // Only the cause is carried over; the library's failure type is dropped.
                        listener.onLoadingFailed(imageUri, view, new FailReason(failReason.getCause()));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        listener.onLoadingComplete(imageUri, view, loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        listener.onLoadingCancelled(imageUri, view);
                    }
                });
    }

    public void displayImage(String url, ImageView imageView) {
        // Uses the same options as loadImage, so both paths share the memory and disk caches.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, mOptions);
    }
}
