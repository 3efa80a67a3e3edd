/*
 * Prepares per-frame rendering parameters through native code and caches them in a bounded queue
 * that a background HandlerThread fills. putQueueObject computes the requested frame at once,
 * replacing the queue contents, and posts tasks for up to three following frames. Each
 * FrameCalcTask adds its frame unless that frame is already queued, the queue is full, or the
 * native call did not return 1. Queue access and clear all hold the static lock; after clear,
 * handler, thread and queue are null.
 */
package jp.co.draratro.imagingedgemobile.movie.player.rendering;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ArrayBlockingQueue;

import jp.co.draratro.imagingedgemobile.movie.distortion.ClippedDistortionData;
import logging.Logger;

public class RenderingInfo {

    /**
     * Static, so every instance and every FrameCalcTask synchronize on the same object.
     */
    public static final Object lock = new Object();

    static {
        // Runs when the class first loads, before any native method here can be called.
        System.loadLibrary("native-lib");
    }

    public HandlerThread thread;
    public boolean cleared = false;
    public Handler handler;
    public final long totalFrames;
    /**
     * Holds at most 30 prepared frames; a FrameCalcTask drops its frame when the queue is full.
     */
    public ArrayBlockingQueue queue = new ArrayBlockingQueue(30);

    public RenderingInfo(long totalFrames) {
        thread = new HandlerThread("updateRenderingInfo");
        thread.start();
        handler = new Handler(thread.getLooper());
        this.totalFrames = totalFrames;
        setClassInfo();
        // Starts preparing frame 0 in the background as soon as the object exists.
        handler.post(new FrameCalcTask(0));
    }

    private static native int updateRenderingInfo(int frameIndex, QueueObject queueObject, ClippedDistortionData distParam);

    private static native void setClassInfo();

    public static int fillRenderingInfo(int frameIndex, QueueObject queueObject, ClippedDistortionData distParam) {
        return updateRenderingInfo(frameIndex, queueObject, distParam);
    }

    /**
     * Computes one frame outside the queue. The native result is discarded, so callers should
     * check isAvailable on the returned object.
     */
    public static QueueObject getRenderingInfoNoQueue(long frameIndex) {
        QueueObject queueObject = new QueueObject();
        ClippedDistortionData distParam = new ClippedDistortionData();
        updateRenderingInfo((int) frameIndex, queueObject, distParam);
        return queueObject;
    }

    /**
     * Repeat calls do nothing. Afterwards handler, thread and queue are null, so putQueueObject
     * must not be called again.
     */
    public void clear() {
        synchronized (lock) {
            if (!cleared) {
                cleared = true;
                handler.removeCallbacksAndMessages(null);
                thread.quit();
                queue.clear();
                handler = null;
                thread = null;
                queue = null;
            }
        }
    }

    /**
     * Drops pending tasks and queued frames, computes frameIndex synchronously, and queues it
     * whatever the native call returned. It then posts tasks for up to three following frames
     * below totalFrames: with totalFrames 10 and frameIndex 8, only frame 9 is posted.
     */
    public void putQueueObject(int frameIndex) {
        synchronized (lock) {
            handler.removeCallbacksAndMessages(null);
            queue.clear();
            QueueObject queueObject = new QueueObject();
            updateRenderingInfo(frameIndex, queueObject, new ClippedDistortionData());
            queue.add(queueObject);
            // prepare the following frames in the background
            int limit = 3;
            int i = 1;
            while (i <= limit) {
                if (totalFrames > (long) (frameIndex + i)) {
                    handler.post(new FrameCalcTask(frameIndex + i));
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    public static class QueueObject {

        /**
         * -1 marks an object the native code has not filled.
         */
        public int frameCount = -1;
        public ClippedDistortionData distParam = null;
        public GlRenderer.VertexData focalPlaneParam = null;
        public GlRenderer.VertexData lensDistParam = null;
        public GlRenderer.VertexData eisPos = null;

        public boolean isAvailable() {
            return frameCount != -1 && distParam != null && focalPlaneParam != null && lensDistParam != null && eisPos != null;
        }

        /**
         * distParam is copied through its copy constructor, while the float arrays are wrapped
         * without copying.
         */
        public void setParam(int frameCount, ClippedDistortionData distParam, float[] focalPlaneParam, float[] lensDistParam, float[] eisPos) {
            this.frameCount = frameCount;
            this.distParam = new ClippedDistortionData(distParam);
            this.focalPlaneParam = new GlRenderer.VertexData(focalPlaneParam);
            this.lensDistParam = new GlRenderer.VertexData(lensDistParam);
            this.eisPos = new GlRenderer.VertexData(eisPos);
        }

        public ClippedDistortionData getDistParam() {
            return distParam;
        }

        public GlRenderer.VertexData getEisPos() {
            return eisPos;
        }

        public GlRenderer.VertexData getFocalPlaneParam() {
            return focalPlaneParam;
        }

        public int getFrameCount() {
            return frameCount;
        }

        public GlRenderer.VertexData getLensDistParam() {
            return lensDistParam;
        }

        @Override
        public String toString() {
            // Throws NullPointerException if any of the four parameter objects is still null.
            return "\n----frameCount:" + frameCount + "----\n"
                    + "distParam:\n" + distParam.toString() + "\n"
                    + "focalPlaneParam:\n" + focalPlaneParam.toString() + "\n"
                    + "lensDistParam:\n" + lensDistParam.toString() + "\n"
                    + "eisPos:\n" + eisPos.toString();
        }
    }

    public final class FrameCalcTask implements Runnable {

        public final int frameIndex;
        public FrameCalcTask(int frameIndex) {
            this.frameIndex = frameIndex;
        }

        @Override
        public final void run() {
            Logger.trace("calc fc:" + frameIndex);
            synchronized (lock) {
                // A task already running may be waiting on the lock while clear runs, so it
                // rechecks before touching the queue.
                if (!cleared && queue != null) {
                    boolean alreadyQueued = false;
                    // Skips frames already queued, such as the one putQueueObject computed.
                    Object[] arrayObject = queue.toArray();
                    for (Object queued : arrayObject) {
                        if (((QueueObject) queued).getFrameCount() == frameIndex) {
                            alreadyQueued = true;
                            break;
                        }
                    }
                    if (!alreadyQueued) {
                        if (queue.remainingCapacity() > 0) {
                            QueueObject queueObject = new QueueObject();
                            // The native call runs while holding the lock, so putQueueObject waits
                            // for it; only a result of 1 puts the frame in the queue.
                            if (fillRenderingInfo(frameIndex, queueObject, new ClippedDistortionData()) == 1) {
                                queue.add(queueObject);
                            }
                        }
                    }
                }
            }
        }
    }
}
