/*
 * Carries decoded frames from a MediaCodec's output Surface to a GL window surface over an
 * encoder's input Surface, through static maps shared by four shadows. The code under test must
 * follow a device's order: a decoder renders a buffer into a texture, updateTexImage latches it,
 * eglPresentationTimeANDROID sets the window surface's time, and eglSwapBuffers queues the latched
 * bytes to the encoder. The maps outlive each test's objects. One latched frame serves all
 * textures, so the texture updated last anywhere decides what the next swap sends.
 */
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.IBinder;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in (test side): the device's surface path between codecs and GL, which Robolectric
 * lacks. A decoder rendering a buffer hands its bytes to the SurfaceTexture behind its output
 * Surface and signals the frame; updateTexImage latches it; eglSwapBuffers on a window surface
 * over an encoder's input Surface queues the latched frame to that encoder at the time given by
 * eglPresentationTimeANDROID. No pixels are changed on the way (GL draws nothing here). The latched
 * frame's time is the texture's timestamp, as a device gives it.
 */
public final class SurfaceLink {
    /**
     * Holds frames a decoder rendered that nobody has latched yet, per texture; a second render
     * before updateTexImage replaces the first.
     */
    static final Map<SurfaceTexture, byte[]> pending = new ConcurrentHashMap<>();
    /**
     * Holds their presentation times in nanoseconds, put and removed together with pending.
     */
    static final Map<SurfaceTexture, Long> pendingTimes = new ConcurrentHashMap<>();
    /** Textures by the name a Surface made from one carries (NATIVE graphics keeps no link). */
    static final Map<String, SurfaceTexture> textures = new ConcurrentHashMap<>();
    /**
     * Maps each input Surface that createInputSurface handed out to its encoder.
     */
    static final Map<Surface, MediaCodec> encoders = new ConcurrentHashMap<>();
    /**
     * Maps each window surface to the Surface it was created on, the link from a swap back to an
     * encoder.
     */
    static final Map<EGLSurface, Surface> windows = new ConcurrentHashMap<>();
    /**
     * Holds the last presentation time set per window surface, in nanoseconds; it stays until set
     * again.
     */
    static final Map<EGLSurface, Long> times = new ConcurrentHashMap<>();
    /**
     * Holds the frame the latest updateTexImage on any texture took; eglSwapBuffers reads it
     * without clearing it, so two swaps send the same frame twice.
     */
    static volatile byte[] latched;

    /** Whether a decoder has rendered a frame into the texture that it hasn't latched yet (a device's GL thread draws then). */
    public static boolean hasFrame(SurfaceTexture texture) {
        return pending.containsKey(texture);
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;
        /**
         * Set at configure; when configure got no surface it stays null, and releaseOutputBuffer
         * then only does what the parent shadow does.
         */
        private Surface output;

        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, int flags) {
            // Each of the three native_configure signatures remembers the surface before the
            // parent shadow configures.
            output = surface;
            super.native_configure(keys, values, surface, crypto, flags);
        }

        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, IBinder binder, int flags) {
            output = surface;
            super.native_configure(keys, values, surface, crypto, binder, flags);
        }

        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto, Object binder, int flags) {
            output = surface;
            super.native_configure(keys, values, surface, crypto, binder, flags);
        }

        @Implementation
        protected Surface createInputSurface() {
            // A fresh SurfaceTexture backs the input Surface only so that a Surface exists; the
            // encoder is found through the map, never through that texture.
            Surface surface = new Surface(new SurfaceTexture(false));
            encoders.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            if (render && output != null) {
                // Copies from the buffer's reported offset and size, and must do so before the
                // parent shadow releases the buffer below.
                MediaCodec.BufferInfo info = ((MediaCodec.BufferInfo[]) ReflectionHelpers.getField(this, "outputBufferInfos"))[index];
                ByteBuffer buffer = codec.getOutputBuffer(index);
                byte[] frame = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(frame);
                Object surface = Shadow.extract(output);
                // When the Surface's shadow is a ShadowSurface, that shadow holds the texture.
                // Otherwise the texture is found by the Surface's mName, which a Surface made from
                // a texture takes from the texture's toString, the key Texture.nativeInit
                // registers.
                SurfaceTexture texture = surface instanceof ShadowSurface ? ((ShadowSurface) surface).getSurfaceTexture()
                        : textures.get(ReflectionHelpers.<String>getField(output, "mName"));
                pending.put(texture, frame);
                // Converts microseconds to nanoseconds, the unit of SurfaceTexture timestamps:
                // 66666 µs becomes 66666000.
                pendingTimes.put(texture, info.presentationTimeUs * 1000);
                // Calling SurfaceTexture's static event hook with a weak reference to the texture
                // runs its frame-available listener, as the native side does when a buffer
                // arrives.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
            super.releaseOutputBuffer(index, render);
        }
    }

    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        @RealObject private SurfaceTexture texture;
        private long timestamp;

        @Implementation
        protected void nativeInit(boolean detached, int texName, boolean singleBuffer, WeakReference<SurfaceTexture> self) {
            // Replaces native setup: the texture only registers under its toString, the name its
            // Surface will carry.
            textures.put(texture.toString(), texture);
        }

        @Implementation
        protected void updateTexImage() {
            // Without a pending frame, the latched frame and the timestamp stay as they were.
            byte[] frame = pending.remove(texture);
            if (frame != null) {
                latched = frame;
                timestamp = pendingTimes.remove(texture);
            }
        }

        @Implementation
        protected long getTimestamp() {
            return timestamp;
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            // The window must be a Surface; remembering it lets a swap on this EGL surface find
            // the encoder.
            windows.put(surface, (Surface) window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec encoder = encoders.get(windows.get(surface));
            byte[] frame = latched;
            if (encoder != null && frame != null) {
                // Waits up to 10 ms for an input buffer; when none frees up, the frame is dropped
                // and the swap still reports success.
                int index = encoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    encoder.getInputBuffer(index).put(frame);
                    // Converts nanoseconds back to microseconds, using 0 when no time was set:
                    // 500000000 ns queues at 500000 µs.
                    encoder.queueInputBuffer(index, 0, frame.length, times.getOrDefault(surface, 0L) / 1000, 0);
                }
            }
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            // Only records the time, which takes effect at this surface's next eglSwapBuffers.
            times.put(surface, timeNs);
            return true;
        }
    }
}
