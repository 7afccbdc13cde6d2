/*
 * One upload to send: the JSON payload, target URL and retry state, all taken from an
 * UploadConfig.
 */
package unnamed;

import java.util.HashMap;

public final class NetworkRequest {
    public long startTimeMs;
    public long nextDelayMs;
    public long retryCount;
    public final HashMap headers;
    public final boolean hasBody;
    public long currentBackoffMs;
    public final UploadConfig config;
    public final String payload;
    public final String url;

    public NetworkRequest(UploadConfig config, String payload) {
        // Backoff starts at the configured initial value and grows only in
        // RequestHandler.handleResponse. startTimeMs stays unset until the first send.
        this.currentBackoffMs = config.initialBackoffMs;
        this.headers = new HashMap();
        this.hasBody = true;
        this.url = config.url;
        this.config = config;
        this.payload = payload;
    }
}
