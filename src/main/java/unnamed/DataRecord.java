package unnamed;

/**
 * Base type for every buffered record. timestamp is shared by all subtypes.
 */
public abstract class DataRecord {
    /** the event time in milliseconds since boot */
    public long timestamp;

    public DataRecord() { }

    public abstract DataRecord copy();

    /** copies the values of this record into dest */
    public abstract void copyTo(final DataRecord dest);

    /**
     * Each subtype decides which fields count. TouchEvent ignores timestamp.
     */
    public abstract boolean sameValuesAs(final DataRecord dest);

    public abstract Double[] toDoubleArray();
}
