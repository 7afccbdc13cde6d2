/*
 * Keeps one sprite's layer, rotation, position and scale together with two 16-float matrix buffers
 * and a dirty flag. Each setter returns this so calls can be chained. The position, scale and
 * rotation setters raise dirty, while setLayer does not.
 */
package unnamed;

// =====================================
//
//      Transform data per sprite
//
// =====================================

public final class SpriteTransform {

    public final QuadVertices host;
    public int layer;
    public float rotation;
    public float positionX;
    public float positionY;
    public float scaleX;
    public float scaleY;
    public final float[] matrix;
    public final float[] inverseMatrix;
    public boolean dirty;

    /**
     * layer starts at -1, dirty starts false, and the scale fields stay 0 until setScale is
     * called.
     */
    public SpriteTransform(QuadVertices host) {
        this.host = host;
        layer = -1;
        matrix = new float[16];
        inverseMatrix = new float[16];
        dirty = false;
    }

    public final SpriteTransform setScale(float sx, float sy) {
        this.scaleX = sx;
        this.scaleY = sy;
        dirty = true;
        return this;
    }

    public final SpriteTransform setPosition(float x, float y) {
        this.positionX = x;
        this.positionY = y;
        dirty = true;
        return this;
    }

    /**
     * Brings the angle into the open range -360 to 360 by whole turns; for example, 725 becomes 5
     * and -400 becomes -40.
     */
    public final SpriteTransform setRotation(float degrees) {
        while (degrees >= 360.0f) {
            degrees -= 360.0f;
        }
        while (degrees <= -360.0f) {
            degrees += 360.0f;
        }
        this.rotation = degrees;
        dirty = true;
        return this;
    }

    public final SpriteTransform setLayer(int layer) {
        this.layer = layer;
        return this;
    }
}
