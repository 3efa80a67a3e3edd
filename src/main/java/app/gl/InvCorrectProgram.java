/*
 * Draws a triangle fan into this renderer's framebuffer with the inverse-correction shader,
 * sampling its input texture on unit 3. The constructor looks up every uniform location once.
 * render then pushes the angle uniforms through setShaderUniforms, a scale and an offset derived
 * from ClippedDistortionData, and the five tracking values, which callers set through the public
 * fields before each call. The program, vertex array and framebuffer bindings are reset to zero on
 * return.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import jp.co.draratro.imagingedgemobile.movie.distortion.ClippedDistortionData;
import jp.co.draratro.imagingedgemobile.movie.player.rendering.GlRenderer;
import logging.Logger;

/**
 * Inverse correction program with scale, offset and tracking uniforms.
 */
public final class InvCorrectProgram extends GlRenderer
{
	/**
	 * Tracking values are uploaded unchanged as uniforms on every render, so a change here takes
	 * effect on the next frame.
	 */
	public float trackingX = 0;
	public float trackingY = 0;
	public float trackingW = 0;
	public float trackingH = 0;
	public int trackingXLocation = 0;
	public int trackingYLocation = 0;
	public int trackingWLocation = 0;
	public int trackingHLocation = 0;
	public int trackingMode = 0;
	public int trackingModeLocation = 0;

	public InvCorrectProgram(Context context)
	{
		super(context, "inv_correct.vert", "inv_correct.frag");
		// A location is -1 if the linked shader has no active uniform of that name, and GL ignores
		// uploads to -1.
		imageLocation = GLES20.glGetUniformLocation(programId, "image_builtin");
		scaleLocation = GLES20.glGetUniformLocation(programId, "scale_rec2rc_out");
		offsetLocation = GLES20.glGetUniformLocation(programId, "offset");
		trackingXLocation = GLES20.glGetUniformLocation(programId, "tracking_x");
		trackingYLocation = GLES20.glGetUniformLocation(programId, "tracking_y");
		trackingWLocation = GLES20.glGetUniformLocation(programId, "tracking_w");
		trackingHLocation = GLES20.glGetUniformLocation(programId, "tracking_h");
		trackingModeLocation = GLES20.glGetUniformLocation(programId, "tracking_mode");
		Logger.logGlError("glGetUniformLocation(inv_correct)");
	}

	public final int imageLocation;
	public final int scaleLocation;
	public final int offsetLocation;

	public final void render(int processFrameIndex, int condition, float angleX, ClippedDistortionData distortionData, float angleY, float angleZ)
	{
		int[] drawBuffers = new int[] { GLES30.GL_COLOR_ATTACHMENT0 };

		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
		GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.framebufferIds[0]);
		GLES20.glUseProgram(programId);
		// The sampler value 3 must match the GL_TEXTURE3 unit made active above.
		GLES20.glUniform1i(imageLocation, 3);

		setShaderUniforms(angleX, angleY, angleZ);

		// Scale is the clip size in output units: ratio 1.0, clip width 1920 and output width 3840
		// give 0.5.
		float scaleX = (distortionData.ratioX * distortionData.clipWidth) / distortionData.outputWidth;
		float scaleY = (distortionData.ratioY * distortionData.clipHeight) / distortionData.outputHeight;
		GLES20.glUniform2f(scaleLocation, scaleX, scaleY);

		// Offset is given as a fraction of the output size, for example 960 / 3840 = 0.25.
		float normalizedOffsetX = distortionData.offsetX / distortionData.outputWidth;
		float normalizedOffsetY = distortionData.offsetY / distortionData.outputHeight;
		GLES20.glUniform2f(offsetLocation, normalizedOffsetX, normalizedOffsetY);
		GLES20.glUniform1i(trackingModeLocation, trackingMode);
		GLES20.glUniform1f(trackingXLocation, trackingX);
		GLES20.glUniform1f(trackingYLocation, trackingY);
		GLES20.glUniform1f(trackingWLocation, trackingW);
		GLES20.glUniform1f(trackingHLocation, trackingH);

		GLES30.glDrawBuffers(1, toIntBuffer(drawBuffers));
		GLES20.glFrontFace(GLES20.GL_CCW);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glViewport(0, 0, this.renderWidth, this.renderHeight);

		GLES30.glBindVertexArray(this.vaoIds[0]);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, this.cornerCount);
		GLES30.glBindVertexArray(0);
		GLES20.glUseProgram(0);
		GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
	}
}
