package unnamed;

/**
 * One touch pointer sample. Records are reused in place as ring buffer slots, so copy() is how to
 * keep a sample past its slot's next overwrite.
 */
public final class TouchEvent extends DataRecord {
    @Override
    public final DataRecord copy() {
        TouchEvent t = new TouchEvent();
        copyTo(t);
        return t;
    }

    @Override
    public final void copyTo(final DataRecord dest) {
        // A destination of another record type is left untouched, with no error, so a wrong target
        // fails silently.
        if (!(dest instanceof TouchEvent)) {
            return;
        }
        final TouchEvent t = (TouchEvent) dest;
        t.timestamp = this.timestamp;
        t.downTime = this.downTime;
        t.action = this.action;
        t.touchX = this.touchX;
        t.touchY = this.touchY;
        t.touchSize = this.touchSize;
        t.pressure = this.pressure;
        t.orientation = this.orientation;
        t.pointerId = this.pointerId;
        t.source = this.source;
        t.toolType = this.toolType;
        t.deviceId = this.deviceId;
    }

    @Override
    public final boolean sameValuesAs(final DataRecord dest) {
        if (!(dest instanceof TouchEvent)) {
            return false;
        }
        final TouchEvent t = (TouchEvent) dest;
        // timestamp is not compared, so two samples that differ only in event time count as equal.
        return this.action == t.action && this.downTime == t.downTime
                && this.touchX == t.touchX && this.touchY == t.touchY
                && this.touchSize == t.touchSize && this.pressure == t.pressure
                && this.orientation == t.orientation && this.pointerId == t.pointerId
                && this.source == t.source && this.toolType == t.toolType
                && this.deviceId == t.deviceId;
    }

    @Override
    public final Object clone() {
        // Built the same way as copy() and does not call super.clone(), so the result is always a
        // fresh TouchEvent.
        TouchEvent t = new TouchEvent();
        copyTo(t);
        return t;
    }

    /** milliseconds since boot. Same reference as {@link #timestamp} */
    public long downTime;
    /** X coordinate of this event in pixels */
    public float touchX;
    /** Y coordinate of this event in pixels */
    public float touchY;
    /** the size of the touch */
    public float touchSize;
    /** the pressure, capped at 1 */
    public float pressure;
    /** the orientation of the touch */
    public float orientation;
    /** the action code: 1 down, 2 pointer down, 3 move, 4 pointer up, 5 up */
    public int action;
    /** the id of the pointer / finger */
    public int pointerId;
    /** the input source of the event */
    public int source;
    /** the tool type of the pointer */
    public int toolType;
    /** the id of the input device */
    public int deviceId;

    /** timestamp, down time, action, coordinates, size, pressure, orientation and pointer id */
    @Override
    public final Double[] toDoubleArray() {
        // source, toolType and deviceId are left out, so the array has 9 entries while toString
        // prints 12. Its order is the order consumers read.
        return new Double[]{
                Long.valueOf(timestamp).doubleValue(),
                Long.valueOf(downTime).doubleValue(),
                Integer.valueOf(action).doubleValue(),
                Float.valueOf(touchX).doubleValue(),
                Float.valueOf(touchY).doubleValue(),
                Float.valueOf(touchSize).doubleValue(),
                Float.valueOf(pressure).doubleValue(),
                Float.valueOf(orientation).doubleValue(),
                Integer.valueOf(pointerId).doubleValue()
        };
    }

    @Override
    public final String toString() {
        // arrow symbol for the action
        final String symbol;
        // The symbol follows the ordinal of the MotionAction constant found for the action code, so
        // reordering those constants changes the output.
        switch (MotionAction.byCode.get(action).ordinal()) {
            case 0:
                symbol = "\u2193";
                break;
            case 1:
                symbol = "\u2198";
                break;
            case 2:
                symbol = "\u221e";
                break;
            case 3:
                symbol = "\u2197";
                break;
            case 4:
                symbol = "\u2191";
                break;
            default:
                symbol = "?";
                break;
        }
        return String.format("[%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s]",
                timestamp, downTime, symbol,
                touchX, touchY, touchSize, pressure, orientation, pointerId, source, toolType, deviceId
        );
    }
}
