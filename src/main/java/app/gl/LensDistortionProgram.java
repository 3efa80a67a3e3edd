/*
 * Wraps a distortion-correction shader that runs in one of two modes, lens distortion or focal
 * plane, chosen at construction. The mode decides which sampler uniform is looked up and, in
 * render, which branch runs. Both branches bind the input texture on unit 3, refresh the vertex
 * buffer, set the angle uniforms and a 0/1 built-in distortion flag queried from
 * NativeDistortionAccessor, then draw indexed geometry into the framebuffer. The lens branch draws
 * triangles and the focal-plane branch draws a triangle strip.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import jp.co.draratro.imagingedgemobile.movie.distortion.NativeDistortionAccessor;
import jp.co.draratro.imagingedgemobile.movie.player.rendering.GlRenderer;
import logging.Logger;

public final class LensDistortionProgram extends GlRenderer
{
	public final int builtinDistortionLocation;
	public final int distortionFlagLocation;
	/**
	 * Only 0 selects the focal-plane branch in render; any other value takes the lens distortion
	 * branch.
	 */
	public int mode;

	/**
	 * Creates the program; mode 1 uses the lens distortion uniforms, any other mode the focal plane ones.
	 */
	public LensDistortionProgram(String vertexShader, String fragmentShader, Context context, int mode)
	{
		// Mode 1 passes 129 for both index count and draw mode and stores mode 1. Any other mode
		// passes 2 and 9 and stores 0, so on this path the stored mode is always 0 or 1.
		this(vertexShader, fragmentShader, (mode != 1) ? 2 : 129, (mode != 1) ? 9 : 129, context, mode != 1 ? 0 : 1);
	}

	public LensDistortionProgram(String vertexShader, String fragmentShader, int indexCount, int drawMode, Context context, int mode)
	{
		super(indexCount, drawMode, context, vertexShader, fragmentShader);
		this.mode = mode;
		int programId = this.programId;
		// Both modes read the same flag uniform; only the sampler uniform name differs.
		if (mode != 1)
		{
			this.builtinDistortionLocation = GLES20.glGetUniformLocation(programId, "image_builtin_focalplane");
			this.distortionFlagLocation = GLES20.glGetUniformLocation(programId, "built_in_distortion_flag");
			Logger.logGlError("glGetUniformLocation(inv_focalplane)");
			return;
		}
		this.builtinDistortionLocation = GLES20.glGetUniformLocation(programId, "image_builtin_lens_dist");
		this.distortionFlagLocation = GLES20.glGetUniformLocation(programId, "built_in_distortion_flag");
		Logger.logGlError("glGetUniformLocation(inv_lens_distortion)");
	}

	public final void render(int processFrameIndex, int condition, float angleX, float angleY, float angleZ)
	{
		// The local mode is reused below to hold the 0/1 value sent to the distortion flag
		// uniform.
		int mode = this.mode;
		int distortionFlagLocation = this.distortionFlagLocation;
		int builtinDistortionLocation = this.builtinDistortionLocation;
		int programId = this.programId;
		switch (mode)
		{
		default:
		{	// lens distortion
			int[] drawBuffers = new int[]{GLES30.GL_COLOR_ATTACHMENT0};
			updateVertexBuffer();
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
			GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.framebufferIds[0]);
			GLES20.glUseProgram(programId);
			GLES20.glUniform1i(builtinDistortionLocation, 3);
			setShaderUniforms(angleX, angleY, angleZ);
			// With the new built-in query the flag is 1 when either isBuiltInDistortionOfLensDist
			// or isBuiltInDis reports true. Otherwise the single isBuiltInDistortion query
			// decides.
			if (NativeDistortionAccessor.isNewBuiltIn())
			{
				mode = NativeDistortionAccessor.isBuiltInDistortionOfLensDist() ? 1 : 0;
				if (mode == 0)
				{
					if (!NativeDistortionAccessor.isBuiltInDis())
					{
						mode = 0;
					} else
					{
						mode = 1;
					}
				}
			} else
			{
				mode = NativeDistortionAccessor.isBuiltInDistortion() ? 1 : 0;
			}
			GLES20.glUniform1i(distortionFlagLocation, mode);
			GLES30.glDrawBuffers(1, toIntBuffer(drawBuffers));
			GLES20.glFrontFace(GLES20.GL_CW);
			GLES20.glClear(
					GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glViewport(0, 0, this.renderWidth, this.renderHeight);
			GLES30.glBindVertexArray(vaoIds[0]);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_INT, 0);
			GLES30.glBindVertexArray(0);
			GLES20.glUseProgram(0);
			GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
			return;
		}
		case 0:
			int[] drawBuffers = new int[]{GLES30.GL_COLOR_ATTACHMENT0};
			updateVertexBuffer();
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
			GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.framebufferIds[0]);
			GLES20.glUseProgram(programId);
			GLES20.glUniform1i(builtinDistortionLocation, 3);
			setShaderUniforms(angleX, angleY, angleZ);
			// The focal-plane branch has its own new-style query and falls back to the same
			// isBuiltInDistortion query as the lens branch.
			if (NativeDistortionAccessor.isNewBuiltIn())
			{
				mode = NativeDistortionAccessor.isBuiltInDistortionOfFocalPlane() ? 1 : 0;
			} else
			{
				mode = NativeDistortionAccessor.isBuiltInDistortion() ? 1 : 0;
			}
			GLES20.glUniform1i(distortionFlagLocation, mode);
			GLES30.glDrawBuffers(1, toIntBuffer(drawBuffers));
			GLES20.glFrontFace(GLES20.GL_CW);
			GLES20.glClear(
					GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glViewport(0, 0, this.renderWidth, this.renderHeight);
			GLES30.glBindVertexArray(vaoIds[0]);
			// This branch draws a strip rather than the lens branch's triangle list, so the index
			// data must be laid out to match.
			GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_INT, 0);
			GLES30.glBindVertexArray(0);
			GLES20.glUseProgram(0);
			GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
		}
	}
}
