/*
 * Renders the export's decoded frames through one GL_TEXTURE_EXTERNAL_OES texture onto a quad that
 * fills the viewport. The call order is setup once per clip with the EGL context current, then for
 * each frame the decoder releases into inputSurface, awaitFrame runs and drawFrame runs;
 * finishClip ends a clip and release frees everything. The frame-available listener's thread
 * touches only frameAvailable, and only under frameLock. The texture, program and surfaces outlive
 * clips, while rotation, crop scale and viewport size are replaced on every setup.
 */
package app.video.export;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import logging.Logger;
import tracking.FrameSource;

/**
 * Draws each decoded frame of the export into the current EGL surface (the encoder's input):
 * the decoder renders into inputSurface, awaitFrame latches the frame into an external texture,
 * drawFrame draws it rotated by the clip's roll and rotation and zoomed by its crop scale.
 */
public final class FrameRenderer {
    /**
     * The position goes through the rotate-and-scale matrix, and the texture coordinate goes
     * through the SurfaceTexture transform, so the frame's own flip and crop are applied before
     * sampling.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMvpMatrix * aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * An external texture can only be sampled through samplerExternalOES, which needs this
     * extension line first.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";
    /**
     * This is an interleaved full-viewport quad in clip space, with a stride of 4 floats (16
     * bytes), ordered for GL_TRIANGLE_STRIP: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] QUAD = {
            // x, y, u, v
            -1.0f, -1.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 1.0f, 1.0f,
    };
    // How long awaitFrame waits for the decoder's frame.
    private static final long FRAME_TIMEOUT_MS = 1000L;

    /**
     * It is null before the first setup and after release; setup uses non-null to mean the GL
     * objects already exist.
     */
    public Surface inputSurface;

    private final Context context;
    /**
     * This guards frameAvailable between the SurfaceTexture listener and awaitFrame.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int program;
    /**
     * This stays identity until the first frame is latched, and then holds the transform of the
     * last latched frame.
     */
    private final float[] texMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * GL reads client-side vertex arrays from a direct, native-order buffer, which is why it is
     * not a plain float array.
     */
    private final FloatBuffer quad;
    private GyroData gyroData;
    private FrameSource frameSource;
    private float rotateDegree;
    private float cropScale = 1.0f;
    private int viewWidth;
    private int viewHeight;

    /**
     * Touches no GL: the EGL context is made current only after this.
     */
    public FrameRenderer(Context context) {
        this.context = context;
        // The buffer size is 4 bytes per float, so 16 floats take 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    /**
     * Per clip, with the EGL context current. The texture, program and inputSurface are made on
     * the first call and kept for the following clips.
     */
    public void setup(GyroData gyroData, float[] quaternion, float rotateDegree, float cropScale, int mode, float frameRate, long frameCount, boolean pcmAvailable, int rotationCode) {
        this.gyroData = gyroData;
        // rotationCode 1..4 stands for 0, 90, 180 and 270 degrees.
        this.rotateDegree = rotateDegree + (rotationCode >= 1 && rotationCode <= 4 ? (rotationCode - 1) * 90 : 0);
        // Zero or a negative value falls back to 1.0, which means no zoom.
        this.cropScale = cropScale > 0.0f ? cropScale : 1.0f;
        int[] size = new int[4];
        // This reads the viewport of the current context, so the encoder's surface and viewport
        // must already be set; entries 2 and 3 are the width and height.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, size, 0);
        viewWidth = size[2];
        viewHeight = size[3];
        // Later clips keep the existing texture, program and surfaces and only take the new
        // per-clip values above.
        if (inputSurface != null) {
            return;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // External textures take no mipmaps, so linear filtering and edge clamping are used.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = createProgram();
        surfaceTexture = new SurfaceTexture(textureId);
        // The listener can run on another thread; notifyAll wakes an awaitFrame that is blocked on
        // frameLock.
        surfaceTexture.setOnFrameAvailableListener(texture -> {
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        });
        inputSurface = new Surface(surfaceTexture);
    }

    public void setFrameSource(FrameSource frameSource) {
        this.frameSource = frameSource;
    }

    /**
     * Waits for the frame released to inputSurface and latches it. A frame that does not come
     * within the timeout leaves the texture as it is.
     */
    public void awaitFrame() {
        synchronized (frameLock) {
            // The deadline is fixed once, so wake-ups that are spurious or early do not stretch
            // the total wait past FRAME_TIMEOUT_MS.
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    Logger.debug("frame wait timed out");
                    return;
                }
                try {
                    // wait releases frameLock, which lets the listener set the flag.
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait like a timeout: nothing is latched and texMatrix
                    // keeps the previous frame's transform.
                    return;
                }
            }
            // The flag is cleared before latching, so the next frame's signal counts for the next
            // call.
            frameAvailable = false;
        }
        // updateTexImage needs the owning GL context to be current on this thread.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
    }

    public void drawFrame(float frameRate) {
        // The scale is applied to vertices before the rotation; for example, cropScale 1.2
        // stretches the quad to ±1.2, so the outer part falls outside the viewport and the frame
        // appears 20% larger.
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.rotateM(mvpMatrix, 0, rotateDegree, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(mvpMatrix, 0, cropScale, cropScale, 1.0f);
        // The viewport is restored to the size seen in setup, and is left untouched if setup saw
        // zero.
        if (viewWidth > 0 && viewHeight > 0) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        }
        // Clearing to black makes corners the rotated quad no longer covers come out black.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // The xy pair starts at float 0 and the uv pair at float 2, and both step by 16 bytes per
        // vertex.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvpMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Four strip vertices form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoord);
    }

    /**
     * End of a clip: its tracking result and any frame still pending are dropped.
     */
    public void finishClip() {
        // Clearing the flag under the lock keeps a leftover signal from this clip from satisfying
        // the next clip's first awaitFrame.
        frameSource = null;
        synchronized (frameLock) {
            frameAvailable = false;
        }
    }

    /**
     * The GL deletes need the same context current. Each field is reset, so a second call does
     * nothing and a later setup builds everything again.
     */
    public void release() {
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    private static int createProgram() {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A link failure is logged and the handle is still returned.
        if (status[0] != GLES20.GL_TRUE) {
            Logger.error("link program failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE; the error is logged and the shader handle is still returned.
        if (status[0] == 0) {
            Logger.error("compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
