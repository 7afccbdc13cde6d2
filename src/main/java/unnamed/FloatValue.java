/*
 * A timestamped single float reading, used as a DataRecord. Copies and clones move both the value
 * and the timestamp. sameValuesAs compares only the value.
 */
package unnamed;

public final class FloatValue extends DataRecord {
    public float value;

    @Override
    public final DataRecord copy() {
        FloatValue copy = new FloatValue();
        copyTo(copy);
        return copy;
    }

    @Override
    public final void copyTo(DataRecord dataRecord) {
        // A target of any other record type is left unchanged without error.
        if (!(dataRecord instanceof FloatValue)) {
            return;
        }
        FloatValue copy = (FloatValue) dataRecord;
        copy.value = this.value;
        copy.timestamp = this.timestamp;
    }

    @Override
    public final boolean sameValuesAs(DataRecord dataRecord) {
        if (!(dataRecord instanceof FloatValue)) {
            return false;
        }
        // Timestamps are ignored. Float == makes NaN unequal to itself and 0.0 equal to -0.0.
        return this.value == ((FloatValue) dataRecord).value;
    }

    @Override
    public final Object clone() {
        FloatValue copy = new FloatValue();
        copyTo(copy);
        return copy;
    }

    @Override
    public final Double[] toDoubleArray() {
        // The array order is timestamp first, then value. Both are widened to double.
        return new Double[]{Double.valueOf((double) this.timestamp), Double.valueOf((double) this.value)};
    }

    @Override
    public final String toString() {
        String format = "[%s, %s]";
        Object[] args = new Object[2];
        args[0] = Long.valueOf(this.timestamp);
        args[1] = Float.valueOf(this.value);
        return String.format(format, args);
    }
}
