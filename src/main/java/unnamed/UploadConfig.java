/*
 * Holds the upload settings as public mutable fields with defaults; the copy constructor
 * duplicates every field, so the copy can be changed without affecting the source.
 */
package unnamed;

/**
 * Where and how segments are uploaded: the URL, the retry back-off and the queue limit.
 */
public final class UploadConfig {
    public String url;
    /**
     * The defaults are a 1,000 ms initial back-off, a 3,600,000 ms (one hour) deadline, a
     * multiplier of 2 and a 60,000 ms (one minute) back-off cap.
     */
    public long initialBackoffMs = 1000;
    public long deadlineMs = 3600000;
    public float minJitter = 0.5f;
    public float maxJitter = 1.5f;
    public float backoffMultiplier = 2.0f;
    public long maxBackoffMs = 60000;
    public int queueLimit = 100;

    public UploadConfig() {
    }

    public UploadConfig(UploadConfig other) {
        this.url = other.url;
        this.initialBackoffMs = other.initialBackoffMs;
        this.deadlineMs = other.deadlineMs;
        this.minJitter = other.minJitter;
        this.maxJitter = other.maxJitter;
        this.backoffMultiplier = other.backoffMultiplier;
        this.maxBackoffMs = other.maxBackoffMs;
        this.queueLimit = other.queueLimit;
    }
}
