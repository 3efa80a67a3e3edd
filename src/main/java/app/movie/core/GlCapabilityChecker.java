package app.movie.core;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLES20;

import java.io.IOException;

import logging.Logger;

public final class GlCapabilityChecker implements Runnable {

	public final Context context;

	public GlCapabilityChecker(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		AppCleaner appCleaner = new AppCleaner();
		try {
			// If check() throws IOException, both static flags keep their earlier values, and
			// those values are still saved below.
			AppCleaner.check(appCleaner);
			if (GLES20.glGetString(GLES20.GL_EXTENSIONS).contains("OES_EGL_image_external_essl3")) {
				AppCleaner.extensionSupported = true;
			} else {
				AppCleaner.extensionSupported = false;
			}
			// Characters 10..13 of the GL version string hold the version number.
			if (AppCleaner.compareVersion(
					String.valueOf(GLES20.glGetString(GLES20.GL_VERSION).subSequence(10, 13))) >= 0) {
				AppCleaner.versionSupported = true;
			} else {
				AppCleaner.versionSupported = false;
			}
		} catch (IOException e) {
			Logger.log("check openGL support fail" + e);
		}
		//Check GlCapability
		AppCleaner.saveBoolean(context, "opengl_version_support", AppCleaner.versionSupported);
		AppCleaner.saveBoolean(context, "opengl_extension_support", AppCleaner.extensionSupported);
		// release
		EGLDisplay display = appCleaner.display;
		// Destroys the surface only when a display was obtained. Resetting it to EGL_NO_SURFACE
		// marks it released. The check's context is made not current and destroyed, and the
		// display terminated.
		if (display != EGL14.EGL_NO_DISPLAY) {
			EGLContext eglContext = EGL14.eglGetCurrentContext();
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(display, appCleaner.surface);
			appCleaner.surface = EGL14.EGL_NO_SURFACE;
			EGL14.eglDestroyContext(display, eglContext);
			EGL14.eglTerminate(display);
		}
	}
}
