/*
 * A timestamped three-component float reading, used as a DataRecord. Copies and clones move the
 * three values and the timestamp. sameValuesAs compares only the three values, and the array and
 * string forms put the timestamp first.
 */
package unnamed;

public final class Vector3Value extends DataRecord {
    public float valueX;
    public float valueY;
    public float valueZ;

    @Override
    public final DataRecord copy() {
        Vector3Value copy = new Vector3Value();
        copyTo(copy);
        return copy;
    }

    @Override
    public final void copyTo(DataRecord dataRecord) {
        // A target of any other record type is left unchanged without error.
        if (!(dataRecord instanceof Vector3Value)) {
            return;
        }
        Vector3Value copy = (Vector3Value) dataRecord;
        copy.valueX = this.valueX;
        copy.valueY = this.valueY;
        copy.valueZ = this.valueZ;
        copy.timestamp = this.timestamp;
    }

    @Override
    public final boolean sameValuesAs(DataRecord dataRecord) {
        if (!(dataRecord instanceof Vector3Value)) {
            return false;
        }
        Vector3Value other = (Vector3Value) dataRecord;
        // Timestamps are ignored. Each axis uses float ==, so a NaN in any axis makes the records
        // unequal.
        return this.valueX == other.valueX && this.valueY == other.valueY && this.valueZ == other.valueZ;
    }

    @Override
    public final Object clone() {
        Vector3Value copy = new Vector3Value();
        copyTo(copy);
        return copy;
    }

    @Override
    public final Double[] toDoubleArray() {
        // Gives four doubles in the order timestamp, x, y, z, so callers can read the timestamp at
        // index 0.
        return new Double[]{Double.valueOf((double) this.timestamp), Double.valueOf((double) this.valueX), Double.valueOf((double) this.valueY), Double.valueOf((double) this.valueZ)};
    }

    @Override
    public final String toString() {
        // Prints as, for example, "[1000, 0.1, 9.8, 0.0]".
        String format = "[%s, %s, %s, %s]";
        Object[] args = new Object[4];
        args[0] = Long.valueOf(this.timestamp);
        args[1] = Float.valueOf(this.valueX);
        args[2] = Float.valueOf(this.valueY);
        args[3] = Float.valueOf(this.valueZ);
        return String.format(format, args);
    }
}
