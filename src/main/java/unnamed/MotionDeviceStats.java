package unnamed;

/**
 * Per input device count of the touches in a segment.
 */
public final class MotionDeviceStats {
    public final int source;
    public final int toolType;
    public int count;

    public MotionDeviceStats(MotionSample sample) {
        this.source = Converters.toCode(sample.source);
        this.toolType = Converters.toToolTypeCode(sample.toolType);
    }
}
