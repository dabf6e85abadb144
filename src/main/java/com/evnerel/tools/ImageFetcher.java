/*
 * Shows remote images in image views. loadImage first checks the memory cache. On a miss it clears
 * the view and runs a GET_PIC AsyncHttpTask, whose callback decodes the bytes downscaled by powers
 * of two, caches the bitmap, and sets it only if the view's tag still names that URL.
 * addImageCache must be called first for any caching to happen; without it, every load goes to the
 * network. The cache lives in a retained fragment, so it survives activity recreation.
 */
package com.evnerel.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.evnerel.edu.task.AsyncHttpTask;
import com.evnerel.edu.task.TaskResponse;

import java.util.HashMap;

/**
 * Loads images from their URLs off the main thread, scaled down to about the given size, keeps
 * them in an {@link ImageCache} and sets them on image views.
 */
public class ImageFetcher {

    private static final String CACHE_FRAGMENT_TAG = "ImageFetcher.cache";
    private static final int FADE_IN_TIME = 200;

    private final int mImageSize;
    private ImageCache mImageCache;
    private boolean mFadeIn = true;
    /**
     * Incremented before each request, so the first GET_PIC_ID is 1.
     */
    private int mTaskCount = 0;

    public ImageFetcher(Context context, int imageSize) {
        mImageSize = imageSize;
    }

    /**
     * The cache is kept in a retained fragment, so that a recreated activity finds it again.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss does not throw after the activity state is saved. The commit
            // runs later, so the cache is stored on this fragment object directly rather than
            // waiting for it.
            fragmentManager.beginTransaction().add(fragment, CACHE_FRAGMENT_TAG).commitAllowingStateLoss();
        }
        // A found fragment may already hold a cache from before a recreation; reusing it keeps its
        // images.
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(cacheParams);
        }
        mImageCache = fragment.cache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    /**
     * Shows the image of the URL in data on the view; a view asked for another image meanwhile
     * keeps only the last one.
     */
    public void loadImage(Object data, final ImageView imageView) {
        if (data == null) {
            return;
        }
        final String url = String.valueOf(data);
        // The tag records the latest URL asked for on this view, so a load that finishes later for
        // an earlier URL will not overwrite it.
        imageView.setTag(url);
        Bitmap bitmap = mImageCache == null ? null : mImageCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Clears the previous picture so that it does not show while this one loads.
        imageView.setImageDrawable(null);

        AsyncHttpTask task = new AsyncHttpTask(AsyncHttpTask.TaskType.GET_PIC, new AsyncHttpTask.TaskCallback() {
            @Override
            public void processTaskResult(TaskResponse taskResponse) {
                // Any result other than "ok" is dropped, and the view stays empty.
                if (!"ok".equals(taskResponse.getResult())) {
                    return;
                }
                Bitmap loaded = decodeScaled(taskResponse.getContent());
                if (loaded == null) {
                    return;
                }
                // The bitmap is cached even when the view has moved on to another URL, so a later
                // request finds it.
                if (mImageCache != null) {
                    mImageCache.put(url, loaded);
                }
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(loaded);
                    if (mFadeIn) {
                        imageView.setAlpha(0f);
                        imageView.animate().alpha(1f).setDuration(FADE_IN_TIME);
                    }
                }
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(AsyncHttpTask.GET_PIC_URL, url);
        params.put(AsyncHttpTask.GET_PIC_ID, String.valueOf(++mTaskCount));
        task.execute(params);
    }

    private Bitmap decodeScaled(byte[] content) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(content, 0, content.length, options);
        options.inSampleSize = 1;
        // inSampleSize doubles while both halved sides stay at least mImageSize. For example,
        // 2000x1500 at size 300 goes 1 to 2 to 4 and stops at 250 < 300, decoding 500x375. Bytes
        // that cannot be decoded give outWidth -1, so the loop is skipped and the decode returns
        // null.
        while (options.outWidth / (options.inSampleSize * 2) >= mImageSize
                && options.outHeight / (options.inSampleSize * 2) >= mImageSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(content, 0, content.length, options);
    }

    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment, and so its cache field, across the activity's recreation on
            // configuration changes.
            setRetainInstance(true);
        }
    }
}
