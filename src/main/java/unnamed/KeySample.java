/*
 * Holds one recorded key event in a reusable object. duplicate and copyTo carry over all five
 * fields, and isSameAs compares every field except the timestamp. toArray emits only the
 * timestamp, down time and action as doubles.
 */
package unnamed;

/**
 * A key press or release: action 1 down, 2 up.
 */
public final class KeySample extends TimedSample {
    public long downTime;
    public int action;
    public int source;
    public int deviceId;

    @Override
    public final TimedSample duplicate() {
        KeySample copy = new KeySample();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public final void copyTo(TimedSample sample) {
        // A target of another sample type is left untouched, with no error.
        if (sample instanceof KeySample) {
            KeySample copy = (KeySample) sample;
            copy.timestamp = this.timestamp;
            copy.downTime = this.downTime;
            copy.action = this.action;
            copy.source = this.source;
            copy.deviceId = this.deviceId;
        }
    }

    @Override
    public final boolean isSameAs(TimedSample sample) {
        if (sample instanceof KeySample) {
            KeySample other = (KeySample) sample;
            // The timestamp is left out of the comparison, so the same event stamped at another
            // time still matches.
            return downTime == other.downTime && action == other.action && source == other.source && deviceId == other.deviceId;
        }
        return false;
    }

    @Override
    public final Double[] toArray() {
        // Source and device id are not in the row; for example, timestamp 1200, downTime 1150 and
        // action 1 give [1200.0, 1150.0, 1.0].
        return new Double[]{(double) timestamp, (double) downTime, (double) action};
    }

    @Override
    public final String toString() {
        return "[" + timestamp + ", " + downTime + ", " + action + ", " + source + ", " + deviceId + "]";
    }
}
