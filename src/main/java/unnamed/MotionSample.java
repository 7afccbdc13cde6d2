package unnamed;

/**
 * A motion reading: two timestamps, a trend code, five float values, a sequence number and three
 * extra ints.
 */
public final class MotionSample extends TimedSample {
    public long timestamp2;
    public int trend;
    public float value1;
    public float value2;
    public float value3;
    public float value4;
    public float value5;
    public int sequence;
    public int extra1;
    public int extra2;
    public int extra3;

    public MotionSample() {
    }

    @Override
    public final TimedSample duplicate() {
        MotionSample copy = new MotionSample();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public final void copyTo(TimedSample sample) {
        // Writes every field of this sample into the argument; non-motion samples are left
        // untouched.
        if (!(sample instanceof MotionSample)) {
            return;
        }
        MotionSample copy = (MotionSample) sample;
        copy.timestamp = this.timestamp;
        copy.timestamp2 = this.timestamp2;
        copy.trend = this.trend;
        copy.value1 = this.value1;
        copy.value2 = this.value2;
        copy.value3 = this.value3;
        copy.value4 = this.value4;
        copy.value5 = this.value5;
        copy.sequence = this.sequence;
        copy.extra1 = this.extra1;
        copy.extra2 = this.extra2;
        copy.extra3 = this.extra3;
    }

    @Override
    public final boolean isSameAs(TimedSample sample) {
        // Compares every field except timestamp, so the same reading at a later time counts as the
        // same. Floats use ==, so NaN never matches.
        if (sample instanceof MotionSample) {
            MotionSample copy = (MotionSample) sample;
            return this.trend == copy.trend
                    && this.timestamp2 == copy.timestamp2
                    && this.value1 == copy.value1
                    && this.value2 == copy.value2
                    && this.value3 == copy.value3
                    && this.value4 == copy.value4
                    && this.value5 == copy.value5
                    && this.sequence == copy.sequence
                    && this.extra1 == copy.extra1
                    && this.extra2 == copy.extra2
                    && this.extra3 == copy.extra3;
        }
        return false;
    }

    @Override
    public final Object clone() {
        MotionSample copy = new MotionSample();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public final Double[] toArray() {
        // Nine entries in this fixed order; the three extra fields are not included.
        return new Double[]{
                (double) this.timestamp,
                (double) this.timestamp2,
                (double) this.trend,
                (double) this.value1,
                (double) this.value2,
                (double) this.value3,
                (double) this.value4,
                (double) this.value5,
                (double) this.sequence,
        };
    }

    @Override
    public final String toString() {
        // Shows the trend code as an arrow symbol
        String trend;
        // The trend code is looked up in MotionAction.byCode, and the result's ordinal picks the
        // symbol: 0 to 4 give ↓ ↘ ∞ ↗ ↑, anything else, or a code with no entry, ?.
        MotionAction action = MotionAction.byCode.get(this.trend);
        switch (action == null ? -1 : action.ordinal()) {
            case 0:
                trend = "↓";
                break;

            case 1:
                trend = "↘";
                break;

            case 2:
                trend = "∞";
                break;

            case 3:
                trend = "↗";
                break;

            case 4:
                trend = "↑";
                break;

            default:
                trend = "?";
                break;
        }

        return "["
                + timestamp + ", "
                + timestamp2 + ", "
                + trend + ", "
                + value1 + ", "
                + value2 + ", "
                + value3 + ", "
                + value4 + ", "
                + value5 + ", "
                + sequence + ", "
                + extra1 + ", "
                + extra2 + ", "
                + extra3
                + "]";
    }
}
