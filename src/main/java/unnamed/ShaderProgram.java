/*
 * Wraps a GLES 2.0 program that draws a textured triangle strip. The constructor takes the program
 * from TextureProgram and looks up two attributes and two uniforms, checking each location. draw
 * sets all state for one call and unbinds the program and texture afterwards. These methods need a
 * current GL context on the calling thread.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class ShaderProgram {
    public int programId;
    public final int positionLocation;
    public final int texCoordLocation;
    public final int mvpMatrixLocation;
    public final int texMatrixLocation;

    public ShaderProgram() {
        // A program id of 0 means creation failed, so construction throws instead of keeping an
        // unusable object.
        this.programId = new TextureProgram().program;
        if (this.programId == 0) {
            throw new RuntimeException("Unable to create program");
        }
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "aPosition");
        GlUtils.checkLocation(this.positionLocation, "aPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.programId, "aTextureCoord");
        GlUtils.checkLocation(this.texCoordLocation, "aTextureCoord");
        this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.programId, "uMVPMatrix");
        GlUtils.checkLocation(this.mvpMatrixLocation, "uMVPMatrix");
        this.texMatrixLocation = GLES20.glGetUniformLocation(this.programId, "uTexMatrix");
        GlUtils.checkLocation(this.texMatrixLocation, "uTexMatrix");
    }

    public final void delete() {
        GLES20.glDeleteProgram(this.programId);
        // -1 marks the program as released. draw does not check it, so draw must not be called
        // after delete.
        this.programId = -1;
    }

    /**
     * Binds textureId on texture unit 0 and uploads both 4x4 matrices. It sets position data with
     * coordsPerVertex floats per vertex and texture coordinates with 2 floats per vertex; both
     * strides are in bytes. For example, a quad is 4 vertices in a strip with coordsPerVertex 2
     * and a stride of 8.
     */
    public final void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texCoordBuffer, int textureId, int texCoordStride) {
        GlUtils.checkGlError("render start");
        GLES20.glUseProgram(this.programId);
        GlUtils.checkGlError("glUseProgram");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniformMatrix4fv(this.mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GlUtils.checkGlError("glUniformMatrix4fv");
        GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, texMatrix, 0);
        GlUtils.checkGlError("glUniformMatrix4fv");
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GlUtils.checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(this.positionLocation, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GlUtils.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GlUtils.checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, texCoordStride, texCoordBuffer);
        GlUtils.checkGlError("glVertexAttribPointer");
        // GL_TRIANGLE_STRIP builds vertexCount − 2 triangles from consecutive vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtils.checkGlError("glDrawArrays");
        // Disables the arrays and unbinds the texture and program, so later GL code does not
        // inherit this state.
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
