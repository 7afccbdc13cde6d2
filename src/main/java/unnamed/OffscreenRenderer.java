/*
 * Renders one fixed scene offscreen in the constructor and keeps the results. It makes an EGL
 * context and pbuffer current, records the GL vendor, version and renderer strings, and draws a
 * gradient-textured quad over a black clear. It then reads the 512x512 RGBA pixels into
 * pixelBuffer. The EGL objects sit in static fields behind one lock, so constructions run one at a
 * time, and after a successful render they stay alive until release is called.
 */
package unnamed;

import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;

/**
 * Draws a gradient sprite into a 512x512 offscreen pbuffer and keeps the read-back pixels and
 * the GL strings for the emulation fingerprint. Any GL or EGL failure throws RuntimeException.
 */
public final class OffscreenRenderer {
    public static final int SIZE = 512;
    public static final Object lock = new Object();
    public static EglCore eglCore;
    public static EGLSurface surface;

    /**
     * Four bytes per RGBA pixel: 512 * 512 * 4 = 1,048,576 bytes.
     */
    public final ByteBuffer pixelBuffer = ByteBuffer.allocate(SIZE * SIZE * 4);
    public String glVendor;
    public String glVersion;
    public String glRenderer;

    public OffscreenRenderer() {
        synchronized (lock) {
            try {
                eglCore = new EglCore();
                surface = eglCore.createPbufferSurface();
                eglCore.makeCurrent(surface);
                glVendor = GLES20.glGetString(GLES20.GL_VENDOR);
                glVersion = GLES20.glGetString(GLES20.GL_VERSION);
                glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);

                ShaderProgram program = new ShaderProgram();
                int texture = GlUtils.loadTexture(GlUtils.createGradientBitmap(SIZE, SIZE));
                QuadVertices quad = new QuadVertices();
                // The quad is centred at (256, 256) and scaled to 512 * 0.75 = 384 pixels per
                // side, rotated by 30 degrees.
                SpriteTransform sprite = new SpriteTransform(quad).setPosition(SIZE / 2f, SIZE / 2f)
                        .setScale(SIZE * 0.75f, SIZE * 0.75f).setRotation(30f);
                // The model matrix is built as translate, rotate, scale, so each vertex is scaled
                // first, then rotated about the quad's centre, then moved to (256, 256).
                Matrix.setIdentityM(sprite.matrix, 0);
                Matrix.translateM(sprite.matrix, 0, sprite.positionX, sprite.positionY, 0f);
                Matrix.rotateM(sprite.matrix, 0, sprite.rotation, 0f, 0f, 1f);
                Matrix.scaleM(sprite.matrix, 0, sprite.scaleX, sprite.scaleY, 1f);
                float[] projection = new float[16];
                float[] mvp = new float[16];
                // The orthographic projection maps 0..512 on both axes to clip space, so the
                // sprite values above are in pixels.
                Matrix.orthoM(projection, 0, 0f, SIZE, 0f, SIZE, -1f, 1f);
                Matrix.multiplyMM(mvp, 0, projection, 0, sprite.matrix, 0);

                GLES20.glViewport(0, 0, SIZE, SIZE);
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                program.draw(mvp, quad.vertices, QuadVertices.VERTEX_COUNT, QuadVertices.COORDS_PER_VERTEX,
                        QuadVertices.STRIDE, GlUtils.identityMatrix, quad.texCoords, texture, QuadVertices.STRIDE);
                // The read-back comes after the draw and is checked for a GL error straight away,
                // before the GL objects are deleted.
                GLES20.glReadPixels(0, 0, SIZE, SIZE, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                GlUtils.checkGlError("glReadPixels");
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
                program.delete();
            } catch (RuntimeException e) {
                // Frees the partly made EGL state before rethrowing, so the statics never keep a
                // broken context.
                release();
                throw e;
            }
        }
    }

    /**
     * Frees the pbuffer and the EGL context of the last render.
     */
    public static void release() {
        synchronized (lock) {
            if (eglCore != null) {
                if (surface != null) {
                    eglCore.destroySurface(surface);
                }
                eglCore.release();
            }
            // Both statics are cleared even when eglCore was already null, leaving a clean start
            // for the next render.
            eglCore = null;
            surface = null;
        }
    }
}
