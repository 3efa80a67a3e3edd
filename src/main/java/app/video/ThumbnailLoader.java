/*
 * Loads video thumbnails on a fixed thread pool and caches them by file path in an LRU cache sized
 * in bytes. loadThumbnail wraps a path, a callback and targetSize in a ThumbnailTask, submits it
 * and keeps its Future in pendingTasks under that path, which cancelTask uses to interrupt it. A
 * task answers from the cache first, then from the video's first frame scaled to at most 512
 * pixels a side, then from a media-store thumbnail. A bitmap that is found is cached and passed to
 * onLoaded on the pool thread. getInstance shares one loader and rebuilds its pool after a
 * shutdown.
 */
package app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;

import media.MediaStoreHelper;

import app.movie.core.SdkVersion;

import logging.Logger;

public final class ThumbnailLoader {
    public ThreadPoolExecutor executor;

    /**
     * The shared loader, created lazily by the synchronized getInstance.
     */
    public static ThumbnailLoader instance;

    public final LruCache<String, Bitmap> bitmapCache;

    // Pool threads remove their entries while the UI thread adds and cancels others.
    public final ConcurrentHashMap<String, Future> pendingTasks = new ConcurrentHashMap<>();

    public ThumbnailLoader() {
        // The int cast applies before the division. sizeOf counts each bitmap's bytes, so a 256 MB
        // heap gives a limit of 32 MB of bitmaps.
        bitmapCache =
                new LruCache<String, Bitmap>((int) Runtime.getRuntime().maxMemory() / 8) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getByteCount();
                    }
                };
        bitmapCache.evictAll();
        createExecutor();
    }

    /**
     * Function to get its own instance.
     *
     * @return Own instance.
     */
    public static synchronized ThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new ThumbnailLoader();
        }
        // A shut-down executor rejects new tasks, so a fresh pool replaces it before the loader is
        // handed out.
        if (instance.executor.isShutdown()) {
            instance.createExecutor();
        }
        return instance;
    }

    /**
     * Cancels the pending task.
     *
     * @param task task.
     */
    public final void cancelTask(
            ThumbnailTask task) {
        if (task != null) {
            // The lookup is by path only: if a path was loaded twice, the map holds the later
            // Future and only that one is cancelled. cancel(true) interrupts a running task and
            // keeps a queued one from starting.
            Future future = pendingTasks.remove(task.path);
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    /**
     * Function to create thread pool.
     */
    public final void createExecutor() {
        // One thread per processor: with 8 processors, 8 thumbnails decode at once and the rest
        // wait in the pool's unbounded queue.
        int processors = Runtime.getRuntime().availableProcessors();
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(processors);
        Logger.debug("ThreadPool count is : " + processors);
    }

    /**
     * Function to load thumbnail from cache or file system.
     *
     * @param path     File path.
     * @param callback Callback object.
     * @param targetSize Value handed back to the callback.
     */
    public final synchronized ThumbnailTask loadThumbnail(
            String path,
            ThumbnailCallback callback, int targetSize) {
        // A null or empty path gets no task; the error is logged and null is returned.
        if (!TextUtils.isEmpty(path)) {
            ThumbnailTask task = new ThumbnailTask();
            task.path = path;
            task.targetSize = targetSize;
            task.callback = callback;
            if (executor != null) {
                // Loading a path that is already pending replaces its map entry, while the earlier
                // task still runs.
                pendingTasks.put(path, executor.submit(task));
            }
            // The task is returned even when executor is null and nothing was submitted.
            return task;
        } else {
            Logger.error("invalid param.");
            return null;
        }
    }

    /**
     * Both methods are called on the pool thread that ran the task.
     */
    public interface ThumbnailCallback {
        /**
         * Callback in case of an error.
         */
        void onError();

        /**
         * Perform callback when loading complete.
         *
         * @param bitmap Bitmap of thumbnail.
         * @param targetSize Value given when the task was created.
         */
        void onLoaded(
                Bitmap bitmap, int targetSize);
    }

    public final class ThumbnailTask
            implements Runnable {
        /**
         * File path.
         */
        public String path;
        /**
         * Value handed back to the callback.
         */
        public int targetSize;
        /**
         * Callback object.
         */
        public ThumbnailCallback callback;

        @Override
        public final void run() {
            // An empty path or a missing file reports onError and returns before the cache is
            // checked.
            if (TextUtils.isEmpty(path)) {
                if (callback != null) {
                    callback.onError();
                }
                return;
            }

            File file = new File(path);
            if (!file.exists()) {
                if (callback != null) {
                    callback.onError();
                }
                return;
            }


            String key = path;

            // The cache key is the path itself, so a hit skips the retriever and hands back the
            // same Bitmap object that other callers got.
            Bitmap cachedBitmap = bitmapCache.get(key);
            if (cachedBitmap != null) {
                if (callback != null) {
                    callback.onLoaded(cachedBitmap, targetSize);
                }
            } else {
                long start = System.currentTimeMillis();
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                Bitmap bitmap;
                // A file the retriever can't open or read (from Q also one without a media-store
                // entry, whose URI is null) gives no frame, and the media store's thumbnail is
                // tried below.
                try {
                    // From Q the retriever reads through the media-store content URI for the path;
                    // on older versions it opens the file path directly.
                    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                        Context context = ColloApplication.instance;
                        mediaMetadataRetriever
                                .setDataSource(
                                        context, MediaStoreHelper.getMediaUri(path, false));
                    } else {
                        mediaMetadataRetriever.setDataSource(path);
                    }

                    // From O_MR1 the retriever scales the frame itself; earlier versions fetch the
                    // full frame and scale it below.
                    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.O_MR1)) {
                        bitmap = FrameExtractor.getFrame(mediaMetadataRetriever);
                    } else {
                        bitmap = mediaMetadataRetriever.getFrameAtTime(0);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                            int max = Math.max(w, h);
                            if (max > 512) {
                                // Keeps the aspect ratio and brings the longer side to 512: a
                                // 1920x1080 frame gives a ratio of 0.2667, so the result is
                                // 512x288. A frame with neither side above 512 is kept as it is.
                                float ratio = 512f / max;
                                int width = Math.round(ratio * w);
                                int height = Math.round(ratio * h);
                                bitmap = Bitmap
                                        .createScaledBitmap(bitmap, width, height, true);

                            }
                        } else {
                            // A missing or recycled frame becomes null, which sends the task to
                            // the media-store fallback.
                            bitmap = null;
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.error(e.toString());
                    bitmap = null;
                }

                try {
                    // Release runs after both success and failure. It sits in its own try because
                    // it is declared to throw IOException, which is only logged.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    Logger.error(e.toString());
                }
                Logger.debug("create bitmap threadName: "
                        + Thread.currentThread().getName() + " , name: " + path + " , time: " + (System.currentTimeMillis() - start));
                // key is the non-empty path, so this branch depends on bitmap alone.
                if (key != null && bitmap != null) {
                    bitmapCache.put(key, bitmap);
                    callback.onLoaded(bitmap, targetSize);
                } else {
                    Bitmap thumbnailBitmap = null;
                    // From Q the media store makes a thumbnail for a 512x512 size from the content
                    // URI, and a path with no entry gets none. Earlier versions fetch the
                    // MINI_KIND thumbnail by media ID.
                    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                        Uri uri = MediaStoreHelper.getMediaUri(key, false);
                        if (uri != null) {
                            try {
                                thumbnailBitmap = ColloApplication
                                        .instance.getContentResolver().loadThumbnail(uri, new Size(512, 512), null);
                            } catch (IOException e) {
                                Logger.debug("IOException detected. e: " + e);
                            }
                        }
                    } else {
                        thumbnailBitmap = MediaStore.Video.Thumbnails.getThumbnail(
                                ColloApplication.instance.getContentResolver(), MediaStoreHelper.findMediaId(key, false),
                                MediaStore.Video.Thumbnails.MINI_KIND, null);
                    }

                    // The fallback thumbnail is cached under the same path key, so the next load
                    // of this path is a cache hit.
                    if (thumbnailBitmap != null) {
                        bitmapCache.put(path, thumbnailBitmap);
                        callback.onLoaded(thumbnailBitmap, targetSize);
                        return;
                    } else {
                        callback.onError();
                    }

                }
            }
            // Reached after a cache hit, a decoded frame or a failed fallback. The media-store
            // success return and the early error returns leave the path's entry in pendingTasks.
            pendingTasks.remove(path);
        }
    }
}
