package unnamed;

/**
 * The recorded lifecycle events, written as 1, 2 and 3 in the lifecycle rows.
 */
public enum LifecycleEvent {
    ON_RESUME, ON_PAUSE, ON_STOP
}
