/*
 * Holds one timestamped three-axis float reading and implements the TimedSample copy, compare and
 * export operations for it; duplicate makes an empty record and fills it through copyTo.
 */
package unnamed;

/**
 * A three-axis sensor reading.
 */
public final class VectorRecord extends TimedSample {
    public float x;
    public float y;
    public float z;

    @Override
    public final TimedSample duplicate() {
        VectorRecord copy = new VectorRecord();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public final void copyTo(TimedSample sample) {
        // A target of any other type is left unchanged.
        if (sample instanceof VectorRecord) {
            VectorRecord copy = (VectorRecord) sample;
            copy.timestamp = this.timestamp;
            copy.x = this.x;
            copy.y = this.y;
            copy.z = this.z;
        }
    }

    @Override
    public final boolean isSameAs(TimedSample sample) {
        if (sample instanceof VectorRecord) {
            VectorRecord other = (VectorRecord) sample;
            // Timestamps are ignored, and float == means a NaN axis never matches, not even on the
            // record itself.
            return x == other.x && y == other.y && z == other.z;
        }
        return false;
    }

    @Override
    public final Double[] toArray() {
        return new Double[]{(double) timestamp, (double) x, (double) y, (double) z};
    }

    @Override
    public final String toString() {
        return "[" + timestamp + ", " + x + ", " + y + ", " + z + "]";
    }
}
