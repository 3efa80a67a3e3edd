/*
 * Copies an external OES texture into this renderer's framebuffer by drawing a full-screen quad.
 * The constructor looks up the three uniforms and builds a vertex array that captures two static
 * buffers: clip-space positions on attribute 0 and texture coordinates on attribute 1. render
 * binds the framebuffer, the program, the texture on unit 0 and that vertex array. It then uploads
 * an identity MVP and the stMatrix and draws a four-vertex triangle strip at the caller's width
 * and height.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import app.dynamite.DynamiteUtils;
import jp.co.draratro.imagingedgemobile.movie.player.rendering.GlRenderer;

public final class OriginVideoInputProgram extends GlRenderer
{
	public final float[] mvpMatrix = new float[16];
	/**
	 * The initial values flip the vertical texture coordinate, but the constructor replaces them
	 * with identity, so render uploads identity unless a caller writes into this array.
	 */
	public final float[] stMatrix =
	{
		1.0F,
		0.0F,
		0.0F,
		0.0F,
		0.0F,
		-1.0F,
		0.0F,
		0.0F,
		0.0F,
		0.0F,
		1.0F,
		0.0F,
		0.0F,
		1.0F,
		0.0F,
		1.0F
	};
	/**
	 * Single draw buffer handed to glDrawBuffers so that output goes to color attachment 0.
	 */
	public static final int[] colorAttachment = new int[]
	{
		GLES30.GL_COLOR_ATTACHMENT0
	};

	public final int[] vertexArray = new int[1];
	public final int mvpMatrixLocation;
	public final int stMatrixLocation;
	public final int sTextureLocation;

	//////////////////////////////////////////////////////////////////////////////
	// Function: OriginVideoInputProgram()
	//
	// Purpose:  Set up the OpenGL ES program, its uniforms and the quad buffers
	public OriginVideoInputProgram(Context context)
	{
		super(context, "originVideoInput.vert", "originVideoInput.frag");
		// Corners are ordered top-left, top-right, bottom-left, bottom-right so that a four-vertex
		// triangle strip covers the whole quad.
		float[] vertices = new float[] { -1.0F, 1.0F, 0.0F,
							       1.0F, 1.0F, 0.0F,
							       -1.0F, -1.0F, 0.0F,
							       1.0F, -1.0F, 0.0F };

		// That is 12 floats of 4 bytes each. The Android GL bindings need a direct buffer in
		// native byte order.
		FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();    // Allocate 48 bytes floats
		vertexBuffer.put(vertices).position(0);

		// Each pair matches the vertex at the same position, so (0, 1) goes with the top-left
		// corner.
		float[] texCoords = new float[] { 0.0F, 1.0F,
									   1.0F, 1.0F,
									   0.0F, 0.0F,
									   1.0F, 0.0F };
		FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();    // Allocate 32 bytes floats
		texCoordBuffer.put(texCoords).position(0);
		// reset the texture transform to identity
		Matrix.setIdentityM(stMatrix, 0);

		mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId, "uMVPMatrix");
		DynamiteUtils.checkGlError("glGetUniformLocation uMVPMatrix");

		stMatrixLocation = GLES20.glGetUniformLocation(this.programId, "uSTMatrix");
		DynamiteUtils.checkGlError("glGetUniformLocation uSTMatrix");

		sTextureLocation = GLES20.glGetUniformLocation(this.programId, "sTexture");
		DynamiteUtils.checkGlError("glGetUniformLocation sTexture");

		//////////////////////////////////////////////////////////////////
		// Create the vertex array and the vertex buffers
		int[] bufferIds = new int[ 2 ];

		// The vertex array is bound first so that it records both attribute setups below.
		GLES30.glGenVertexArrays(1, this.vertexArray, 0);
		GLES30.glBindVertexArray(this.vertexArray[0]);
		GLES20.glGenBuffers( 2, bufferIds, 0 );

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 48, vertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glEnableVertexAttribArray(0);
		// Stride 12 is three floats per position. Unbinding GL_ARRAY_BUFFER afterwards leaves the
		// pointer already captured by the vertex array in place.
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[1]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32, texCoordBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// Unbinding keeps later buffer calls from altering this vertex array.
		GLES30.glBindVertexArray(0);
	}

	public final void render(int width, int height)
	{
		DynamiteUtils.checkGlError("OriginVideoInput GO start");
		GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferIds[0]);
		DynamiteUtils.checkGlError("glBindFramebuffer");

		// Use the program
		GLES20.glUseProgram(programId);
		DynamiteUtils.checkGlError("glUseProgram");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Bind texture to open GL
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
		GLES20.glUniform1i(sTextureLocation, 0);

		GLES30.glBindVertexArray(this.vertexArray[0]);

		// identity model-view-projection matrix
		float[] mvp = this.mvpMatrix;
		// The MVP is reset to identity each frame, so positions pass through unchanged in clip
		// space.
		Matrix.setIdentityM(mvp, 0);
		GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvp, 0);
		GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);

		GLES30.glDrawBuffers(1, IntBuffer.wrap(colorAttachment));
		// Draw the quad
		GLES20.glViewport(0, 0, width, height);
		// The viewport above uses the caller's width and height rather than the renderer's render
		// size.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		DynamiteUtils.checkGlError("glDrawArrays");
		GLES30.glBindVertexArray(0);
		GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
		GLES20.glUseProgram(0);
	}
}
