package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A unit quad centred on the origin, drawn as a triangle strip, with its texture coordinates.
 */
public final class QuadVertices {
    public static final int VERTEX_COUNT = 4;
    public static final int COORDS_PER_VERTEX = 2;
    public static final int STRIDE = COORDS_PER_VERTEX * 4;

    public final FloatBuffer vertices = toBuffer(-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f);
    public final FloatBuffer texCoords = toBuffer(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f);

    public static FloatBuffer toBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
