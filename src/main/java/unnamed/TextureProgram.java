/*
 * Compiles and links a texture-drawing shader program and looks up its attribute and uniform
 * locations: positions are multiplied by uMVPMatrix, texture coordinates by uTexMatrix, and the
 * fragment stage samples sTexture. Any failure, from shader compile to a missing location, ends in
 * a RuntimeException, so a constructed instance always holds a nonzero program and four
 * non-negative locations. The constructor must run on a thread with a current GL context.
 */
package unnamed;

import android.opengl.GLES20;
import android.util.Log;

public final class TextureProgram {
   public final int aPositionLoc;
   public final int aTextureCoordLoc;
   public final int uMVPMatrixLoc;
   public final int uTexMatrixLoc;
   public int program;

   public TextureProgram() {
      int program = 0;
      int vertexShader = GlUtils.loadShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n    gl_Position = uMVPMatrix * aPosition;\n    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n}\n");
      // If the vertex shader fails to compile, the fragment shader is never built and program
      // stays 0.
      if (vertexShader != 0) {
         int fragmentShader = GlUtils.loadShader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
         if (fragmentShader != 0) {
            program = GLES20.glCreateProgram();
            GlUtils.checkGlError("glCreateProgram");
            // A 0 program is only logged here; glGetProgramiv then leaves status[0] at its initial
            // 0, so the link check below resets program to 0 and the constructor throws.
            if (program == 0) {
               Log.e("Acme-GLUtil", "Could not create program");
            }

            GLES20.glAttachShader(program, vertexShader);
            GlUtils.checkGlError("glAttachShader");
            GLES20.glAttachShader(program, fragmentShader);
            GlUtils.checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            // Any status but GL_TRUE deletes the program and resets it to 0.
            if (status[0] != GLES20.GL_TRUE) {
               Log.e("Acme-GLUtil", "Could not link program: ");
               Log.e("Acme-GLUtil", GLES20.glGetProgramInfoLog(program));
               GLES20.glDeleteProgram(program);
               program = 0;
            }
         }
         // Shaders attached to the program are freed with it; GL ignores a failed shader's 0.
         GLES20.glDeleteShader(vertexShader);
         GLES20.glDeleteShader(fragmentShader);
      }

      this.program = program;
      // 0 here means vertex compile, fragment compile, program creation or link failed.
      if (this.program == 0) {
         String message = "Unable to create program";
         throw new RuntimeException(message);
      }

      // Each lookup is checked at once, so the first missing name aborts construction.
      this.aPositionLoc = GLES20.glGetAttribLocation(program, "aPosition");
      GlUtils.checkLocation(this.aPositionLoc, "aPosition");
      this.aTextureCoordLoc = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
      GlUtils.checkLocation(this.aTextureCoordLoc, "aTextureCoord");
      this.uMVPMatrixLoc = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
      GlUtils.checkLocation(this.uMVPMatrixLoc, "uMVPMatrix");
      this.uTexMatrixLoc = GLES20.glGetUniformLocation(this.program, "uTexMatrix");
      GlUtils.checkLocation(this.uTexMatrixLoc, "uTexMatrix");
   }
}
