package unnamed;

/**
 * A motion reading: the event and down times, the action code, the pointer's position, size,
 * pressure and orientation, its id, and the source, tool type and device id.
 */
public final class MotionSample extends TimedSample {
    public long downTime;
    public int action;
    public float touchX;
    public float touchY;
    public float touchSize;
    public float pressure;
    public float orientation;
    public int pointerId;
    public int source;
    public int toolType;
    public int deviceId;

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
        copy.downTime = this.downTime;
        copy.action = this.action;
        copy.touchX = this.touchX;
        copy.touchY = this.touchY;
        copy.touchSize = this.touchSize;
        copy.pressure = this.pressure;
        copy.orientation = this.orientation;
        copy.pointerId = this.pointerId;
        copy.source = this.source;
        copy.toolType = this.toolType;
        copy.deviceId = this.deviceId;
    }

    @Override
    public final boolean isSameAs(TimedSample sample) {
        // Compares every field except timestamp, so the same reading at a later time counts as the
        // same. Floats use ==, so NaN never matches.
        if (sample instanceof MotionSample) {
            MotionSample copy = (MotionSample) sample;
            return this.action == copy.action
                    && this.downTime == copy.downTime
                    && this.touchX == copy.touchX
                    && this.touchY == copy.touchY
                    && this.touchSize == copy.touchSize
                    && this.pressure == copy.pressure
                    && this.orientation == copy.orientation
                    && this.pointerId == copy.pointerId
                    && this.source == copy.source
                    && this.toolType == copy.toolType
                    && this.deviceId == copy.deviceId;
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
        // Nine entries in this fixed order; the source, tool type and device id are not included.
        return new Double[]{
                (double) this.timestamp,
                (double) this.downTime,
                (double) this.action,
                (double) this.touchX,
                (double) this.touchY,
                (double) this.touchSize,
                (double) this.pressure,
                (double) this.orientation,
                (double) this.pointerId,
        };
    }

    @Override
    public final String toString() {
        // Shows the action code as an arrow symbol
        String trend;
        // The action code is looked up in MotionAction.byCode, and the result's ordinal picks the
        // symbol: 0 to 4 give ↓ ↘ ∞ ↗ ↑, anything else, or a code with no entry, ?.
        MotionAction action = MotionAction.byCode.get(this.action);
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
                + downTime + ", "
                + trend + ", "
                + touchX + ", "
                + touchY + ", "
                + touchSize + ", "
                + pressure + ", "
                + orientation + ", "
                + pointerId + ", "
                + source + ", "
                + toolType + ", "
                + deviceId
                + "]";
    }
}
