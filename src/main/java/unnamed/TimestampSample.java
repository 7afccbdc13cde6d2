/*
 * A sample that holds only its timestamp, implementing the TimedSample copy, compare and array
 * methods for it.
 */
package unnamed;

public final class TimestampSample extends TimedSample {
    public TimestampSample() {
    }

    @Override
    public final TimedSample duplicate() {
        TimestampSample copy = new TimestampSample();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public final void copyTo(TimedSample sample) {
        if (!(sample instanceof TimestampSample)) {
            return;
        }
        TimestampSample copy = (TimestampSample) sample;
        copy.timestamp = this.timestamp;
    }

    @Override
    public final boolean isSameAs(TimedSample sample) {
        // Always false, so no two timestamp samples, not even one compared with itself, count as
        // the same.
        return false;
    }

    @Override
    public final Object clone() {
        TimestampSample copy = new TimestampSample();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public final Double[] toArray() {
        // A single entry: the timestamp as a double.
        return new Double[]{
                (double) this.timestamp,
        };
    }

    @Override
    public final String toString() {
        return "[" + timestamp + "]";
    }
}
