package com.mivarex.forum.fullEditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes pictures scaled to a size, on a pool of worker threads that take the queued pictures
 * in FIFO or LIFO order, and keeps the decoded ones in a memory cache.
 */
public class SEImageLoader {
    public enum Type {FIFO, LIFO}

    private static SEImageLoader sInstance;

    private final Type mType;
    private final ExecutorService mPool;
    private final LinkedList<Runnable> mTasks = new LinkedList<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> mCache;

    private SEImageLoader(int threadCount, Type type) {
        mType = type;
        mPool = Executors.newFixedThreadPool(threadCount);
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * The first call decides the thread count and the order; later calls get the same loader.
     */
    public static synchronized SEImageLoader getInstance(int threadCount, Type type) {
        if (sInstance == null) {
            sInstance = new SEImageLoader(threadCount, type);
        }
        return sInstance;
    }

    /**
     * Decodes the file at path, sampled down by powers of two until it fits maxSize (x wide, y
     * high). Returns null when the file is not a picture.
     */
    public Bitmap compressBitmap(String path, PointF maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxSize.x || options.outHeight / sampleSize > maxSize.y) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Shows the picture at path in imageView, decoded to fit the screen. The view's tag holds the
     * path it waits for, so a view reused for another path ignores the older result.
     */
    public void loadImage(final String path, final ImageView imageView) {
        imageView.setTag(path);
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        final PointF maxSize = new PointF(metrics.widthPixels, metrics.heightPixels);
        synchronized (mTasks) {
            mTasks.add(() -> {
                final Bitmap bitmap = compressBitmap(path, maxSize);
                if (bitmap != null) {
                    mCache.put(path, bitmap);
                }
                mUiHandler.post(() -> {
                    if (path.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            });
        }
        mPool.execute(() -> {
            Runnable task;
            synchronized (mTasks) {
                task = mType == Type.LIFO ? mTasks.pollLast() : mTasks.pollFirst();
            }
            if (task != null) {
                task.run();
            }
        });
    }
}
