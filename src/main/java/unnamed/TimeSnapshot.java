package unnamed;

/**
 * TimeSnapshot — stores the timestamps of a session.
 *
 * Includes both wall-clock timestamps and uptime references.
 *
 * All fields are read-only (final).
 */
public final class TimeSnapshot {

    public final long tsStart;         // Timestamp when the session started
    public final long uptimeStart;     // Uptime when the session started
    public final long tsEnd;           // Timestamp when the session ended
    public final long uptimeEnd;       // Uptime when the session ended
    public final long tsSdkInit;       // Timestamp when the SDK was initialized

    /**
     * Constructor initializes all time references used to define session timeline.
     *
     * @param tsStart     Timestamp when the session started
     * @param tsEnd       Timestamp when the session ended
     * @param uptimeStart Uptime when the session started
     * @param uptimeEnd   Uptime when the session ended
     * @param tsSdkInit   Timestamp when the SDK was initialized
     */
    public TimeSnapshot(long tsStart,
                       long tsEnd,
                       long uptimeStart,
                       long uptimeEnd,
                       long tsSdkInit) {
        // The parameters come as two timestamps then two uptimes, unlike the field order; all are
        // long, so swapped arguments still compile.
        this.tsStart = tsStart;
        this.tsEnd = tsEnd;
        this.uptimeStart = uptimeStart;
        this.uptimeEnd = uptimeEnd;
        this.tsSdkInit = tsSdkInit;
    }

    /**
     * Returns a debug-friendly string showing all timestamp values.
     */
    @Override
    public final String toString() {
        // These keys match the snake_case keys that SessionPayload.toMap writes under "times".
        return "Times{" +
                "ts_start=" + this.tsStart +
                ", ts_end=" + this.tsEnd +
                ", uptime_start=" + this.uptimeStart +
                ", uptime_end=" + this.uptimeEnd +
                ", ts_sdk_init=" + this.tsSdkInit +
                '}';
    }
}
