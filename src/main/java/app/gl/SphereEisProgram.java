/*
 * Draws the sphere mesh twice into one framebuffer with stabilization enabled, sampling the input
 * on texture unit 0. Both passes share one clear. The first pass uses clockwise front faces and
 * writes color attachment 0 with fisheye_inv 0. The second uses counter-clockwise faces and writes
 * attachment 1 with fisheye_inv 1.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.IntBuffer;

import app.dynamite.DynamiteUtils;
import jp.co.draratro.imagingedgemobile.movie.player.rendering.GlRenderer;
import logging.Logger;

/**
 * Renders the sphere stabilization shader into the framebuffer in two passes.
 */
public final class SphereEisProgram extends GlRenderer
{
	public final int[] colorAttachment = { GLES30.GL_COLOR_ATTACHMENT0 };
	/**
	 * OpenGL ES 3 requires draw buffer i to be GL_NONE or GL_COLOR_ATTACHMENTi, so index 0 is
	 * GL_NONE and shader output 1 lands in attachment 1.
	 */
	public final int[] colorAttachments =
	{
		GLES30.GL_NONE,
		GLES30.GL_COLOR_ATTACHMENT1
	};
	public int imageLocation = 0;
	public int stabilizationLocation = 0;
	public int fisheyeInvLocation = 0;

	public SphereEisProgram(Context context)
	{
		super(context, "eis_sphere.vert", "eis_sphere.frag");
		imageLocation = GLES20.glGetUniformLocation(programId, "image");
		stabilizationLocation = GLES20.glGetUniformLocation(programId, "sphere_stabilization");
		fisheyeInvLocation = GLES20.glGetUniformLocation(programId, "fisheye_inv");
		Logger.logGlError("glGetUniformLocation(eis_sphere)");
	}

	public final void render(int processFrameIndex, int condition, float angleX, float angleY, float angleZ)
	{
		// bind image
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		DynamiteUtils.checkGlError("glBindTexture 0");

		updateVertexBuffer();

		GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferIds[0]);
		DynamiteUtils.checkGlError("glBindFramebuffer");

		GLES20.glUseProgram(programId);

		// image input
		GLES20.glUniform1i(imageLocation, 0);
		DynamiteUtils.checkGlError("glUniform1i imageLoc");

		setShaderUniforms(angleX, angleY, angleZ);

		// enable stabilization
		GLES20.glUniform1i(stabilizationLocation, 1);
		GLES20.glClearColor(0.0F, 0.0F, 1.0F, 1.0F);	// clear to blue
		// Clearing once, before the loop, keeps the first pass's output when the second pass runs.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// two render passes
		for (int pass = 0; pass < 2; pass++)
		{
			if (pass == 0)
			{
				GLES20.glFrontFace(GLES20.GL_CW);
			} else
			{
				GLES20.glFrontFace(GLES20.GL_CCW);
			}
			DynamiteUtils.checkGlError("glFrontFace");
			if (pass == 0)
			{
				GLES30.glDrawBuffers(1, IntBuffer.wrap(colorAttachment));
				DynamiteUtils.checkGlError("glDrawBuffers 0");
			} else
			{
				GLES30.glDrawBuffers(2, IntBuffer.wrap(colorAttachments));
				DynamiteUtils.checkGlError("glDrawBuffers 1");
			}
			// The pass index also serves as the shader's fisheye_inv switch, 0 and then 1.
			GLES20.glUniform1i(fisheyeInvLocation, pass);
			GLES20.glViewport(0, 0, renderWidth, renderHeight);
			GLES30.glBindVertexArray(this.vaoIds[0]);
			DynamiteUtils.checkGlError("glBindVertexArray");

			// Both passes draw the same vertex array and index count; only winding, draw buffers
			// and fisheye_inv change.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexCount, GLES20.GL_UNSIGNED_INT, 0);
			DynamiteUtils.checkGlError("glDrawElements");
			GLES30.glBindVertexArray(0);
		}
		GLES20.glUseProgram(0);
		GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
	}
}
