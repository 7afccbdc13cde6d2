package unnamed;

/**
 * Per input device count of the keys in a segment.
 */
public final class KeyDeviceStats {
    public final int source;
    public int count;

    public KeyDeviceStats(KeySample sample) {
        this.source = Converters.toCode(sample.source);
    }
}
