/*
 * Sets everything up in the constructor and tears it down in release; nothing here makes the
 * context current. Each setup step throws RuntimeException on failure. release resets all three
 * handles, so a second call does nothing.
 */
package app.video.export;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL display, OpenGL ES 3 context and a recordable window surface on the encoder's input
 * Surface, which the export draws its frames into.
 */
public final class EglCore {
    // EGL_RECORDABLE_ANDROID: the surface feeds a video encoder.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    // EGL_OPENGL_ES3_BIT_KHR
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EglCore(Surface encoderSurface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version[0] and version[1] receive the EGL major and minor numbers, which are not used
        // further.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // 8 bits per channel with alpha gives RGBA8888. The recordable flag limits the choice to
        // configs an encoder surface accepts.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config, the one EGL ranks first for these attributes.
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find a recordable ES3 EGL config");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
        // Passing EGL_NO_CONTEXT as the share context means this context shares no textures or
        // buffers with any other.
        eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        // The window surface wraps the encoder's input Surface, so a buffer swap on it passes a
        // frame to the encoder.
        surface = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface, surfaceAttribs, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the destroy calls take effect at once, instead of waiting until
            // the surface and context stop being current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, eglContext);
            // eglReleaseThread drops this thread's EGL state before the display is terminated.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // The handles are reset even when the display was never set, so a repeated release does
        // nothing.
        display = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
