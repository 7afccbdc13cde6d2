/*
 * Records an activity lifecycle event as a small integer code, stamped with uptime at
 * construction. It implements the TimedSample contract of copying, comparing and flattening to a
 * numeric array, and toString turns the code back into the event name.
 */
package unnamed;

import android.os.SystemClock;

public final class LifecycleSample extends TimedSample {
    public int event = 0;

    public LifecycleSample() {
    }

    /**
     * A null event makes the switch throw NullPointerException.
     */
    public LifecycleSample(LifecycleEvent lifecycleEvent) {
        int value;
        // Encodes ON_RESUME, ON_PAUSE and ON_STOP as 1, 2 and 3; anything else as 0
        switch (lifecycleEvent) {
            case ON_RESUME:
                value = 1;
                break;

            case ON_PAUSE:
                value = 2;
                break;

            case ON_STOP:
                value = 3;
                break;

            default:
                value = 0;
                break;
        }
        this.event = value;
        // Milliseconds since boot, not counting deep sleep, so the clock is unaffected by
        // wall-clock changes.
        this.timestamp = SystemClock.uptimeMillis();
    }

    @Override
    public final TimedSample duplicate() {
        LifecycleSample copy = new LifecycleSample();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public final void copyTo(TimedSample sample) {
        // A target of another sample type is left unchanged.
        if (!(sample instanceof LifecycleSample)) {
            return;
        }
        LifecycleSample copy = (LifecycleSample) sample;
        copy.event = this.event;
        copy.timestamp = this.timestamp;
    }

    @Override
    public final boolean isSameAs(TimedSample sample) {
        if (sample instanceof LifecycleSample) {
            LifecycleSample copy = (LifecycleSample) sample;
            // Only the event code is compared, so two pauses at different times count as the same.
            return this.event == copy.event;
        }
        return false;
    }

    @Override
    public final Object clone() {
        LifecycleSample copy = new LifecycleSample();
        this.copyTo(copy);
        return copy;
    }

    @Override
    public final Double[] toArray() {
        // Example: a pause recorded at uptime 1000 ms gives [1000.0, 2.0].
        return new Double[]{
                (double) this.timestamp,
                (double) this.event,
        };
    }

    @Override
    public final String toString() {
        LifecycleEvent event;
        // Reverses the constructor's encoding; code 0 prints as null.
        switch (this.event) {
            case 1:
                event = LifecycleEvent.ON_RESUME;
                break;

            case 2:
                event = LifecycleEvent.ON_PAUSE;
                break;

            case 3:
                event = LifecycleEvent.ON_STOP;
                break;

            default:
                event = null;
                break;
        }
        return "[" + timestamp + ", " + event + "]";
    }
}
