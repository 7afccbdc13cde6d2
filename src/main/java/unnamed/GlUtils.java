/*
 * Static helpers for OpenGL ES 2.0, where every GLES20 call needs a current GL context on the
 * calling thread. loadShader compiles one stage and returns 0 on failure, checkLocation turns a
 * missing attribute or uniform into an exception, and loadTexture uploads a Bitmap into a new
 * texture. checkGlError only logs, so GL errors never stop these methods.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class GlUtils {
   /**
    * One array shared by every caller; writing into it changes it for all of them.
    */
   public static final float[] identityMatrix = new float[16];

   static {
      Matrix.setIdentityM(identityMatrix, 0);
   }

   public static int loadTexture(Bitmap bitmap) {
      // Sized by the bitmap's allocation so all pixel bytes fit; glTexImage2D then reads
      // width*height*4 bytes as RGBA, one byte per channel.
      ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getAllocationByteCount());
      bitmap.copyPixelsToBuffer(buffer);
      ((Buffer)buffer).position(0);
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int[] textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);
      int texture = textures[0];
      checkGlError("glGenTextures");
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      checkGlError("loadImageTexture");
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
      checkGlError("loadImageTexture");
      // The new texture stays bound to GL_TEXTURE_2D after return.
      return texture;
   }

   public static Bitmap createGradientBitmap(int width, int height) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      // Four radial gradients of radius 512, centred on (0,512), (0,0), (512,0) and (512,512), are
      // painted in turn over the square from (0,0) to (512,512).
      RadialGradient gradient = new RadialGradient(0.0F, 512.0F, 512.0F, -1, 0, Shader.TileMode.MIRROR);
      paint.setShader(gradient);
      canvas.drawRect(0.0F, 0.0F, 512.0F, 512.0F, paint);
      gradient = new RadialGradient(0.0F, 0.0F, 512.0F, -65536, 0, Shader.TileMode.MIRROR);
      paint.setShader(gradient);
      canvas.drawRect(0.0F, 0.0F, 512.0F, 512.0F, paint);
      gradient = new RadialGradient(512.0F, 0.0F, 512.0F, -16711936, 0, Shader.TileMode.MIRROR);
      paint.setShader(gradient);
      canvas.drawRect(0.0F, 0.0F, 512.0F, 512.0F, paint);
      gradient = new RadialGradient(512.0F, 512.0F, 512.0F, -16776961, 0, Shader.TileMode.MIRROR);
      paint.setShader(gradient);
      canvas.drawRect(0.0F, 0.0F, 512.0F, 512.0F, paint);
      return bitmap;
   }

   public static void checkLocation(int location, String name) {
      // GL reports a name it cannot find, or one the linker dropped as unused, as -1.
      if (location < 0) {
         throw new RuntimeException("Can't find '" + name + "' in program");
      }

   }

   public static void checkGlError(String operation) {
      int error = GLES20.glGetError();
      if (error != GLES20.GL_NO_ERROR) {
         Log.e("Acme-GLUtil", operation + ": glError 0x" + Integer.toHexString(error));
      }

   }

   public static int loadShader(int type, String source) {
      int shader = GLES20.glCreateShader(type);
      StringBuilder operation = (new StringBuilder("glCreateShader type = ")).append(type);
      checkGlError(operation.toString());
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] status = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
      // On failure the info log is written out, the shader deleted and 0 returned, which
      // TextureProgram tests for.
      if (status[0] == 0) {
         Log.e("Acme-GLUtil", "Could not compile shader " + type + ":");
         StringBuilder info = (new StringBuilder(" ")).append(GLES20.glGetShaderInfoLog(shader));
         Log.e("Acme-GLUtil", info.toString());
         GLES20.glDeleteShader(shader);
         shader = 0;
      }

      return shader;
   }
}
