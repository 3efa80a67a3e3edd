/*
 * Builds an OpenGL ES program from two shader files in the app's assets, looks up its uniform
 * locations, and holds the GL object ids (VAO, VBO, index buffer, textures, framebuffers) used to
 * draw either a columns × rows vertex grid or a full-viewport quad. Grid vertices are seven floats
 * each (xyz then rgba) in VertexData. fillVertexData lays them out as a polar grid on the unit
 * disc, genVaoAndIndices uploads them and builds two triangles per cell, and updateVertexBuffer
 * re-uploads them after setVertexData or resetVertexColors changes the array. makeTexture and the
 * genFbo methods create render targets and record the render size that setShaderUniforms sends to
 * the shader. Every GL call needs a current context on the calling thread.
 */
package jp.co.draratro.imagingedgemobile.movie.player.rendering;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.text.TextUtils;

import app.gl.MatrixState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import logging.Logger;
import app.dynamite.DynamiteUtils;

public class GlRenderer {

    /**
     * Always 4, taken from corners at construction.
     */
    public final int cornerCount;
    public final int columns;
    public final int rows;
    /**
     * Uniform locations in programId. Each is -1 when the shader has no such active uniform. The
     * exceptions are frame_disp, frame_thickness, view_deg, gyo_mode and projection_flag: the
     * constructor turns -1 into 0 for these, and setShaderUniforms writes them only when the
     * location is greater than zero.
     */
    public final int frameDispLocation;
    public final int shiftXLocation;
    public final int shiftYLocation;
    public final int frameThicknessLocation;
    public final int aspectLocation;
    public final int stacksLocation;
    public final int viewDegLocation;
    public final int gyoModeLocation;
    public final int projectionFlagLocation;
    public final int slicesLocation;
    public final int rotVirtualLocation;
    public final int virtualPlaneDistanceLocation;
    public final int nVirtualLocation;
    public final int thetaLocation;
    public final int renderSizeLocation;
    public final int scaleFovLocation;
    public final int orientationLocation;
    public final int mcLocation;
    /**
     * Stays 0 when creating, compiling or linking the program fails.
     */
    public int programId = 0;
    /**
     * One-element arrays, so glGen calls can write the new id in place; 0 means no object.
     * genVaoAndIndices and genVaoQuad both reuse slot 0, so only one vertex layout is held at a
     * time.
     */
    public int[] vaoIds = new int[] {0};
    public int[] vboIds = new int[] {0};
    public int[] indexBufferIds = new int[] {0};
    /**
     * Created lazily by FloatBuffer.wrap around vertexData.data, so it shares that array and sees
     * every later write to it.
     */
    public FloatBuffer vertexBuffer;
    /**
     * Four texture slots, addressed by the texId argument of makeTexture.
     */
    public int[] textureIds = new int[] {0, 0, 0, 0};
    public int unitCount = 1;
    /**
     * genFboTexture and genFboTextures recreate only slot 0; release deletes and zeroes both
     * slots.
     */
    public int[] framebufferIds = new int[] {0, 0};
    public int[] secondaryFramebufferIds = new int[] {0};
    /**
     * A clip-space square filling the viewport at z 0, with corners in order around the edge;
     * genVaoQuad flattens it to 12 floats.
     */
    public float[][] corners = new float[][] {
            {-1.0f, -1.0f, 0.0f},
            {1.0f, -1.0f, 0.0f},
            {1.0f, 1.0f, 0.0f},
            {-1.0f, 1.0f, 0.0f},
    };
    /**
     * Set by genVaoAndIndices to six indices per grid cell.
     */
    public int indexCount = 0;
    /**
     * Recorded by genFboTexture or genFboTextures and sent as render_size.
     */
    public int renderWidth = 0;
    public int renderHeight = 0;
    /**
     * Sent as the shiftx and shifty uniforms by setShaderUniforms.
     */
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    /**
     * Its matrix is sent as rot_virtual.
     */
    public MatrixState rotationMatrix = new MatrixState(13);
    /**
     * Sent as the mc uniform only when non-null.
     */
    public float[] mcMatrix;
    /**
     * Holds columns × rows vertices of seven floats. setVertexData copies into this array rather
     * than replacing it.
     */
    public VertexData vertexData;

    /**
     * Defaults to a 361 × 181 grid, the same counts setShaderUniforms sends as slices and stacks.
     */
    public GlRenderer(Context context, String vs, String fs) {
        this(361, 181, context, vs, fs);
    }

    public GlRenderer(int columns, int rows, Context context, String vs, String fs) {

        /*
         * Quad
         */
        this.cornerCount = this.corners.length;

        /*
         * Rect
         */
        this.columns = columns;
        this.rows = rows;
        // Sized from the grid; the contents stay zero until fillVertexData or setVertexData writes
        // them.
        this.vertexData = new VertexData(columns, rows);

        /*
          OpenGL programId
         */
        int program = GLES20.glCreateProgram();
        // Any failed shader sets program to 0 and skips linking, so programId ends up 0.
        build:
        if (program > 0) {
            // Any exception while reading an asset or building a shader lands in the catches
            // below, which delete the program and leave 0.
            try {
                int shader;
                // An empty or null name skips that stage, and the program is linked with the other
                // shader alone.
                if (!TextUtils.isEmpty(vs)) {
                    String vertexSource = DynamiteUtils.readStreamToString(context.getResources().getAssets().open(vs));
                    shader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
                    if (shader != 0) {
                        GLES20.glShaderSource(shader, vertexSource);
                        GLES20.glCompileShader(shader);
                        DynamiteUtils.checkShaderCompileStatus(shader);
                        int[] compileStatus = new int[1];
                        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
                        // Deleting right after attaching only marks the shader; GL frees it once
                        // the program is deleted.
                        if (compileStatus[0] == GLES20.GL_TRUE) {
                            GLES20.glAttachShader(program, shader);
                            GLES20.glDeleteShader(shader);
                        } else {
                            shader = 0;
                        }
                    }
                    if (shader == 0) {
                        program = 0;
                        break build;
                    }
                }
                if (!TextUtils.isEmpty(fs)) {
                    String fragmentSource = DynamiteUtils.readStreamToString(context.getResources().getAssets().open(fs));
                    shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
                    if (shader != 0) {
                        GLES20.glShaderSource(shader, fragmentSource);
                        GLES20.glCompileShader(shader);
                        DynamiteUtils.checkShaderCompileStatus(shader);
                        int[] compileStatus = new int[1];
                        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
                        if (compileStatus[0] == GLES20.GL_TRUE) {
                            GLES20.glAttachShader(program, shader);
                            GLES20.glDeleteShader(shader);
                        } else {
                            shader = 0;
                        }
                    }
                    if (shader == 0) {
                        program = 0;
                        break build;
                    }
                }
                // Reached only when every named shader compiled and was attached.
                GLES20.glLinkProgram(program);
                int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    DynamiteUtils.checkProgramLinkStatus(program);
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
            } catch (IOException e) {
                DynamiteUtils.checkGlError("IOException");
                GLES20.glDeleteProgram(program);
                program = 0;
            } catch (NullPointerException e) {
                DynamiteUtils.checkGlError("NullPointerException");
                GLES20.glDeleteProgram(program);
                program = 0;
            } catch (Exception e) {
                DynamiteUtils.checkGlError("Exception");
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            // Runs after link success, link failure and a caught exception alike; in both failure
            // cases program is already 0 here.
            DynamiteUtils.checkProgramLinkStatus(program);
        }
        // The uniform lookups below still run when this is 0; glGetUniformLocation then raises a
        // GL error and gives -1.
        this.programId = program;

        /*
          OpenGL Uniform Location
         */
        this.mcLocation = GLES20.glGetUniformLocation(this.programId, "mc");
        // Each name must match a uniform in the shader source. A missing or unused uniform yields
        // -1, and GL ignores glUniform calls at location -1.
        this.aspectLocation = GLES20.glGetUniformLocation(this.programId, "aspect");
        this.slicesLocation = GLES20.glGetUniformLocation(this.programId, "slices");
        this.stacksLocation = GLES20.glGetUniformLocation(this.programId, "stacks");
        // Queried twice; a -1 result becomes 0, so the greater-than-zero test in setShaderUniforms
        // skips this uniform.
        this.viewDegLocation = GLES20.glGetUniformLocation(this.programId, "view_deg") < 0 ? 0 : GLES20.glGetUniformLocation(this.programId, "view_deg");
        this.gyoModeLocation = GLES20.glGetUniformLocation(this.programId, "gyo_mode") < 0 ? 0 : GLES20.glGetUniformLocation(this.programId, "gyo_mode");
        this.projectionFlagLocation = GLES20.glGetUniformLocation(this.programId, "projection_flag") < 0 ? 0 : GLES20.glGetUniformLocation(this.programId, "projection_flag");
        this.frameDispLocation = GLES20.glGetUniformLocation(this.programId, "frame_disp") < 0 ? 0 : GLES20.glGetUniformLocation(this.programId, "frame_disp");
        this.rotVirtualLocation = GLES20.glGetUniformLocation(this.programId, "rot_virtual");
        this.nVirtualLocation = GLES20.glGetUniformLocation(this.programId, "n_virtual");
        this.virtualPlaneDistanceLocation = GLES20.glGetUniformLocation(this.programId, "virtual_plane_distance");
        this.shiftXLocation = GLES20.glGetUniformLocation(this.programId, "shiftx");
        this.shiftYLocation = GLES20.glGetUniformLocation(this.programId, "shifty");
        this.frameThicknessLocation = GLES20.glGetUniformLocation(this.programId, "frame_thickness") < 0 ? 0 : GLES20.glGetUniformLocation(this.programId, "frame_thickness");
        this.thetaLocation = GLES20.glGetUniformLocation(this.programId, "theta");
        this.renderSizeLocation = GLES20.glGetUniformLocation(this.programId, "render_size");
        this.scaleFovLocation = GLES20.glGetUniformLocation(this.programId, "scale_fov");
        this.orientationLocation = GLES20.glGetUniformLocation(this.programId, "orientation");
    }

    /**
     * GL reads client data through direct, native-order buffers. At four bytes per float, 12
     * floats take 48 bytes. The position is reset to 0 so reading starts at the first element.
     */
    public static FloatBuffer toFloatBuffer(float[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.put(array).position(0);
        return buffer;
    }

    /**
     * Same as toFloatBuffer but for ints; used for id arrays and grid indices.
     */
    public static IntBuffer toIntBuffer(int[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        IntBuffer buffer = byteBuffer.asIntBuffer();
        buffer.put(array).position(0);
        return buffer;
    }

    /**
     * Unbinds texType and the framebuffer, deletes all four texture slots and both framebuffer
     * arrays, then zeroes the ids. GL skips 0 ids in delete calls, so a second call deletes
     * nothing.
     */
    public final void release(int texType) {
        GLES20.glBindTexture(texType, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        GLES20.glDeleteFramebuffers(framebufferIds.length, framebufferIds, 0);
        GLES20.glDeleteFramebuffers(secondaryFramebufferIds.length, secondaryFramebufferIds, 0);
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = 0;
        }
        for (int j = 0; j < secondaryFramebufferIds.length; j++) {
            secondaryFramebufferIds[j] = 0;
        }
        for (int k = 0; k < framebufferIds.length; k++) {
            framebufferIds[k] = 0;
        }
        DynamiteUtils.checkGlError("clear shader");
    }

    /*
      Vertex Buffer Methods
     */
    public final void resetVertexColors() {
        // Sets every vertex color to opaque black (0, 0, 0, 1) and leaves positions alone; for
        // vertex 2 the red float sits at 2 × 7 + 3 = 17. The GPU copy changes only after
        // updateVertexBuffer.
        for (int m = 0; m < this.rows; m++) {
            for (int n = 0; n < this.columns; n++) {
                int index = this.columns * m + n;
                float[] rgba = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
                for (int c = 0; c < VertexData.FLOAT_RGBA_COUNT; c++) {
                    this.vertexData.data[index * VertexData.FLOAT_COUNT + VertexData.FLOAT_XYZ_COUNT + c] = rgba[c];
                }
            }
        }
    }

    /**
     * Frees the VAO and VBO but not the index buffer, and does not zero the ids; destroy deletes
     * the index buffer separately.
     */
    public final void deleteVertexBuffers() {
        GLES30.glDeleteVertexArrays(1, this.vaoIds, 0);
        DynamiteUtils.checkGlError("delete vertex arrays");
        GLES20.glDeleteBuffers(1, this.vboIds, 0);
        DynamiteUtils.checkGlError("delete vertex buffer");
    }

    /**
     * Replaces the framebuffer in slot 0 with one whose color attachment 0 is level 0 of the given
     * 2D texture. It then unbinds it, so rendering goes to the default framebuffer until a caller
     * binds framebufferIds[0]. width and height are only recorded for render_size; they do not
     * size the texture.
     */
    public final void genFboTexture(int texture, int width, int height) {
        GLES20.glDeleteFramebuffers(1, toIntBuffer(this.framebufferIds));
        GLES20.glGenFramebuffers(1, this.framebufferIds, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        this.renderWidth = width;
        this.renderHeight = height;
        Logger.trace("gen_fbo_texture");
    }

    /**
     * Like genFboTexture, but attaches textures[0] to color attachment 0 and textures[1] to
     * attachment 1. A textureCount above 2 attaches nothing more, and a count of 1 attaches only
     * the first.
     */
    public final void genFboTextures(int[] textures, int textureCount, int width, int height) {
        GLES20.glDeleteFramebuffers(1, toIntBuffer(this.framebufferIds));
        GLES20.glGenFramebuffers(1, this.framebufferIds, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
        for (int i = 0; i < textureCount; i++) {
            if (i == 0) {
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[i], 0);
            } else if (i == 1) {
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT1, GLES20.GL_TEXTURE_2D, textures[i], 0);
            }
        }
        GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        this.renderWidth = width;
        this.renderHeight = height;
        DynamiteUtils.checkGlError("gen_fbo_textures");
    }

    /**
     * Builds the grid VAO: attribute 0 is xyz and attribute 1 is rgba, interleaved at a 28-byte
     * stride with color at byte 12. The element buffer is bound while the VAO is bound, so the VAO
     * records it, and a draw needs only the VAO and indexCount.
     */
    public final void genVaoAndIndices() {
        GLES30.glDeleteVertexArrays(1, toIntBuffer(this.vaoIds));
        GLES30.glGenVertexArrays(1, this.vaoIds, 0);
        GLES30.glBindVertexArray(this.vaoIds[0]);
        GLES20.glGenBuffers(1, this.vboIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vboIds[0]);
        float[] vbf = this.vertexData.data;
        int size = vbf.length * 4;
        if (this.vertexBuffer == null) {
            this.vertexBuffer = FloatBuffer.wrap(vbf);
        }
        this.vertexBuffer.position(0);
        // The buffer size fixed here is the size that the glBufferSubData in updateVertexBuffer
        // must fit; DYNAMIC_DRAW matches those repeated rewrites.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, this.vertexBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, VertexData.FLOAT_COUNT * 4, 0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(1, VertexData.FLOAT_RGBA_COUNT, GLES20.GL_FLOAT, false, VertexData.FLOAT_COUNT * 4, VertexData.FLOAT_XYZ_COUNT * 4);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDeleteBuffers(1, this.indexBufferIds, 0);
        GLES20.glGenBuffers(1, this.indexBufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferIds[0]);
        // Two triangles of three indices per cell, over (columns − 1) × (rows − 1) cells. The
        // default 361 × 181 grid gives 360 × 180 × 6 = 388800 indices.
        int clm = this.columns - 1;
        int rws = this.rows - 1;
        int[] idx = new int[(this.indexCount = clm * rws * 2 * 3)];
        int cellStart = 0;
        for (int m = 0; m < rws; m++) {
            for (int n = 0; n < clm; n++) {
                // For the cell whose top-left vertex is v, the triangles are (v, v + 1, v +
                // columns) and (v + columns + 1, v + columns, v + 1). With 361 columns, cell (0,
                // 0) gives 0, 1, 361 and 362, 361, 1.
                idx[cellStart + 0] = this.columns * m + n;
                idx[cellStart + 1] = idx[cellStart + 0] + 1;
                idx[cellStart + 2] = idx[cellStart + 0] + this.columns;
                idx[cellStart + 3] = idx[cellStart + 2] + 1;
                idx[cellStart + 4] = idx[cellStart + 2];
                idx[cellStart + 5] = idx[cellStart + 1];
                cellStart += 6;
            }
        }
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexCount * 4, toIntBuffer(idx), GLES20.GL_STATIC_DRAW);
        // Unbinding the VAO keeps later buffer binds from changing the state it recorded.
        GLES30.glBindVertexArray(0);
        DynamiteUtils.checkGlError("gen_vao_idx_eis");
    }

    /**
     * Builds a VAO for the four corners with attribute 0 only, tightly packed (stride 0). It
     * overwrites the same vaoIds and vboIds slots that genVaoAndIndices uses.
     */
    public final void genVaoQuad() {
        float[] buff = new float[this.corners.length * this.corners[0].length];
        int c = 0;
        for (int m = 0; m < this.corners.length; m++) {
            for (int n = 0; n < this.corners[m].length; n++) {
                buff[c] = this.corners[m][n];
                c++;
            }
        }
        GLES30.glDeleteVertexArrays(1, toIntBuffer(this.vaoIds));
        GLES30.glGenVertexArrays(1, this.vaoIds, 0);
        GLES30.glBindVertexArray(this.vaoIds[0]);
        GLES20.glGenBuffers(1, this.vboIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vboIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buff.length * 4, toFloatBuffer(buff), GLES20.GL_STATIC_DRAW);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(0);
        GLES30.glBindVertexArray(0);
        Logger.trace("gen_vao");
    }

    /**
     * Rewrites every vertex, including its color, which goes back to opaque black. The angle is i
     * / (columns − 1) × 2π and the radius is j / (rows − 1).
     */
    public final void fillVertexData() {
        for (int j = 0; j < this.rows; j++) {
            for (int i = 0; i < this.columns; i++) {
                int lon = i;
                int lat = j;
                // With 361 × 181, i = 90 and j = 90 give angle π/2 and radius 0.5, so about (0,
                // 0.5, 0). Row 0 collapses to the center, and the first and last columns coincide
                // at 0 and 2π, closing the disc. A grid with columns or rows of 1 divides 0 by 0
                // and yields NaN positions.
                double longitude = (float) lon / ((float) this.columns - 1.0f) * 2.0f * 3.1415927f;
                double radius = (float) lat / ((float) this.rows - 1.0f) * 1.0f * 1.0f;
                // polar grid on the unit disc, followed by the RGBA color
                float[] vertex = new float[]{
                        (float) (Math.cos(longitude) * radius),
                        (float) (Math.sin(longitude) * radius),
                        0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f};
                int index = this.columns * lat + lon;
                for (int m = 0; m < VertexData.FLOAT_COUNT; m++) {
                    this.vertexData.data[index * VertexData.FLOAT_COUNT + m] = vertex[m];
                }
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored ids.
     */
    public final int[] getTextureIds() {
        int[] array = textureIds.clone();
        return array;
    }

    /**
     * Copies slots start through 3. A start equal to the length yields an empty array, and a
     * larger start throws NegativeArraySizeException.
     */
    public final int[] getTextureIdsFrom(int start) {
        int[] array = new int[(textureIds.length - start)];
        for (int m = start; m < textureIds.length; m++) {
            array[m - start] = textureIds[m];
        }
        return array;
    }

    /**
     * Generates a texture into slot texId (0 to 3) and leaves it bound to texType. If either side
     * exceeds GL_MAX_TEXTURE_SIZE, both sides become that size: with a limit of 4096, a request of
     * 8000 × 2000 becomes 4096 × 4096.
     */
    public final void makeTexture(int texType, int width, int height, int texId) {
        GLES20.glGenTextures(1, this.textureIds, texId);
        GLES20.glBindTexture(texType, this.textureIds[texId]);
        int[] max = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
        int maxTextureSize = max[0];
        if (maxTextureSize < width || maxTextureSize < height) {
            width = maxTextureSize;
            height = maxTextureSize;
        }
        switch (texType) {
            case GLES30.GL_TEXTURE_3D:
                GLES30.glTexImage3D(texType, 0, GLES20.GL_RGBA, width, height, 0, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                break;
            // External textures cannot be given storage through glTexImage calls, so only their
            // parameters are set.
            case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                break;
            default:
                GLES20.glTexImage2D(texType, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                break;
        }
        // Linear filtering without mipmaps and clamp-to-edge wrapping; the R axis exists only for
        // 3D textures.
        GLES20.glTexParameteri(texType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(texType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(texType, GLES20.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(texType, GLES20.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        if (texType == GLES30.GL_TEXTURE_3D) {
            GLES20.glTexParameteri(texType, GLES30.GL_TEXTURE_WRAP_R, GLES30.GL_CLAMP_TO_EDGE);
        }
        DynamiteUtils.checkGlError("make_texture");
    }

    public final void makeTexture2D(int width, int height, int texId) {
        makeTexture(GLES20.GL_TEXTURE_2D, width, height, texId);
    }

    /**
     * Frees the GL objects and then nulls the arrays and matrices, after which most methods,
     * destroy included, throw NullPointerException.
     */
    public final void destroy() {
        release(GLES20.GL_TEXTURE_2D);
        GLES20.glDeleteProgram(this.programId);
        deleteVertexBuffers();
        GLES20.glDeleteBuffers(1, this.indexBufferIds, 0);
        this.vertexData = null;
        this.textureIds = null;
        this.framebufferIds = null;
        this.secondaryFramebufferIds = null;
        this.vaoIds = null;
        this.vboIds = null;
        this.indexBufferIds = null;
        this.corners = null;
        this.mcMatrix = null;
        this.rotationMatrix = null;
    }

    /**
     * Copies element by element into the existing array, which keeps vertexBuffer's wrap valid.
     * The source must hold at least as many floats as this grid, or an
     * ArrayIndexOutOfBoundsException is thrown; extra floats are ignored. The upload still needs
     * updateVertexBuffer.
     */
    public final void setVertexData(VertexData vertexData) {
        float[] src = vertexData.data.clone();
        for (int m = 0; m < this.vertexData.data.length; m++) {
            this.vertexData.data[m] = src[m];
        }
    }

    /**
     * glUniform calls write to the program currently in use, so programId must be made current
     * with glUseProgram first. slices and stacks are sent as 361 and 181 whatever this grid's size
     * is.
     */
    public final void setShaderUniforms(float aspect, float orientation, float zoom) {
        GLES20.glUniform1f(this.aspectLocation, aspect);
        GLES20.glUniform1i(this.slicesLocation, 361);
        GLES20.glUniform1i(this.stacksLocation, 181);
        if (this.viewDegLocation > 0) {
            GLES20.glUniform1f(this.viewDegLocation, 110.0f);
        }
        if (this.mcMatrix != null) {
            FloatBuffer mcBuf = toFloatBuffer(this.mcMatrix);
            GLES20.glUniformMatrix4fv(mcLocation, 1, false, mcBuf);
        }
        DynamiteUtils.checkGlError("glUniformMatrix4fv mcLoc");
        if (this.gyoModeLocation > 0) {
            GLES20.glUniform1i(this.gyoModeLocation, 0);
        }
        if (this.projectionFlagLocation > 0) {
            GLES20.glUniform1i(this.projectionFlagLocation, 1);
            DynamiteUtils.checkGlError("glUniform1i : projection_flagLoc");
        }
        if (this.frameDispLocation > 0) {
            GLES20.glUniform1i(this.frameDispLocation, 0);
        }
        if (this.frameThicknessLocation > 0) {
            GLES20.glUniform1f(this.frameThicknessLocation, 0.07f);
        }
        DynamiteUtils.checkGlError("glUniform4f : frame_thicknessLoc");
        // Evaluates to (0, 0, 1, 1).
        GLES20.glUniform4f(this.nVirtualLocation, 0.0f, (float) Math.sin(0.0f), (float) Math.cos(0.0f), 1.0f);
        DynamiteUtils.checkGlError("glUniform4f : n_virtualLoc");
        GLES20.glUniform1f(this.shiftXLocation, this.offsetX);
        GLES20.glUniform1f(this.shiftYLocation, this.offsetY);
        GLES20.glUniform1f(this.thetaLocation, 0.0f);
        DynamiteUtils.checkGlError("glUniform1f : thetaLoc");

        FloatBuffer matrix = toFloatBuffer(this.rotationMatrix.matrix.clone());
        GLES20.glUniformMatrix4fv(this.rotVirtualLocation, 1, false, matrix);
        float planeDistance = (float) (1.0 / Math.tan(0.5905496057048013));
        GLES20.glUniform1f(this.virtualPlaneDistanceLocation, planeDistance);
        DynamiteUtils.checkGlError("set_gl_shader_uniform");
        float renderWidth = (float) this.renderWidth;
        float renderHeight = (float) this.renderHeight;
        GLES20.glUniform2f(this.renderSizeLocation, renderWidth, renderHeight);

        // Zoom is capped at 180: zoom 90 gives 4 and zoom 200 gives 2, while zoom 0 gives
        // infinity.
        float scaleFov = 360.0f / Math.min(zoom, 180.0f);
        GLES20.glUniform1f(this.scaleFovLocation, scaleFov);

        float angle = -orientation;
        GLES20.glUniform1f(this.orientationLocation, angle);
    }

    /**
     * Re-uploads the whole vertex array into vboIds[0], which must be the grid buffer from
     * genVaoAndIndices. After genVaoQuad that buffer holds only 12 floats, and the larger write
     * fails with a GL error.
     */
    public final void updateVertexBuffer() {
        float[] buff = this.vertexData.data;
        int size = buff.length * 4;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vboIds[0]);
        if (this.vertexBuffer == null) {
            this.vertexBuffer = FloatBuffer.wrap(buff);
        }
        this.vertexBuffer.position(0);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, size, this.vertexBuffer);
        DynamiteUtils.checkGlError("glBufferSubData");
    }

    /**
     * A flat array of seven floats per vertex, three for position and four for color; the float[]
     * constructor keeps the passed array without copying it.
     */
    public final static class VertexData {

        static final int FLOAT_COUNT = 7;
        private static final int FLOAT_XYZ_COUNT = 3; // position floats per vertex
        private static final int FLOAT_RGBA_COUNT = 4; // color floats per vertex
        public final float[] data;

        public VertexData(float[] data) {
            this.data = data;
        }

        public VertexData(int columns, int rows) {
            this.data = new float[columns * rows * FLOAT_COUNT];
        }

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder();
            // Prints only vertices whose float offset is a multiple of 100. With a stride of 7
            // those offsets are 0, 700, 1400 and so on, which is every 100th vertex.
            for (int i = 0; i < data.length; i += FLOAT_COUNT) {
                if (i % 100 == 0) {
                    builder.append("---index:").append(i / FLOAT_COUNT).append("---\n");
                    builder.append("xi:").append(data[i])
                            .append(", yi:").append(data[i + 1])
                            .append(", zi:").append(data[i + 2])
                            .append(", x:").append(data[i + 3])
                            .append(", y:").append(data[i + 4])
                            .append(", z:").append(data[i + 5])
                            .append(", w:").append(data[i + 6])
                            .append("\n");
                }
            }
            return builder.toString();
        }
    }
}
