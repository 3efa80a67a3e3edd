/*
 * Draws the final image to the window: the constructor has GlRenderer build the program from
 * grid.vert and grid.frag, then looks up the two sampler uniforms. draw binds textureIds[0] and
 * textureIds[1] to units 0 and 1 and points the samplers at them. It passes aspect, orientation
 * and viewAngle to setShaderUniforms, clears to opaque black and draws the indexed grid from the
 * first vertex array. GlRenderer must already have created the program, textures, vertex array and
 * indexCount.
 */
package gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import jp.co.draratro.imagingedgemobile.movie.player.rendering.GlRenderer;
import logging.Logger;

/**
 * The last pass: draws the stabilised sphere image (the two EIS textures) through the 361 x 181
 * grid onto the screen. Texture slot 2 is the display texture.
 */
public final class GridProgram extends GlRenderer {
    public final int textureCount = 3;
    public int imageLocation = 0;
    public int image2Location = 0;

    public GridProgram(Context context) {
        super(context, "grid.vert", "grid.frag");
        // A location of -1 means the program has no such active uniform, and glUniform1i then
        // ignores it.
        imageLocation = GLES20.glGetUniformLocation(programId, "image");
        image2Location = GLES20.glGetUniformLocation(programId, "image2");
        Logger.logGlError("glGetUniformLocation(grid)");
    }

    public final void draw(int screenWidth, int screenHeight, float aspect, float orientation, float viewAngle) {
        // Framebuffer 0 is the window surface, so this pass renders to the screen and not to an
        // offscreen target.
        GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
        GLES20.glUseProgram(programId);
        // Sampler uniforms take texture unit numbers, not texture ids; 0 and 1 match the units
        // bound above.
        GLES20.glUniform1i(imageLocation, 0);
        GLES20.glUniform1i(image2Location, 1);
        setShaderUniforms(aspect, orientation, viewAngle);
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES30.glBindVertexArray(this.vaoIds[0]);
        // Reads indexCount 32-bit indices from offset 0 of the element buffer held by the bound
        // vertex array.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexCount, GLES20.GL_UNSIGNED_INT, 0);
        Logger.logGlError("grid glDrawElements");
        GLES30.glBindVertexArray(0);
        GLES20.glUseProgram(0);
    }
}
