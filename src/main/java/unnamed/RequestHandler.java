/*
 * Runs a single FIFO upload queue on one looper thread. A what=1 message adds a request and starts
 * a send chain if none is running. Each what=2 message sends the queue head as an HTTPS POST and
 * passes the status code to handleResponse. handleResponse either keeps the head and posts a
 * delayed what=2 to retry, or removes the head and posts an immediate what=2 for the next request.
 * The chain ends, clearing busy, when a what=2 finds the queue empty.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.milalor.mobile.sdk.MilalorSettings;

import java.io.DataOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public final class RequestHandler extends Handler {
    /**
     * True while a send chain runs: from the first send until a send finds the queue empty, so
     * also while the next head is sent or waits for a retry.
     */
    public boolean busy = false;
    public final UploadConfig config;
    /**
     * In the shown code it is touched only from handleMessage and from handleResponse, which
     * handleMessage calls, so only on the handler's looper thread.
     */
    public final Queue queue = new ArrayDeque();
    public final NetworkManager manager;

    public RequestHandler(NetworkManager manager, Looper looper, UploadConfig config) {
        super(looper);
        this.manager = manager;
        this.config = config;
    }

    /**
     * Returns the HTTP status code, or 0 on any failure, including a connection that could not be
     * opened. Caller-supplied headers are applied after Content-Type, so they can override it.
     */
    public final int executeRequest(NetworkRequest networkRequest) {
        try {
            HashMap<String, String> headers = networkRequest.headers;
            String payload = networkRequest.payload;
            MilalorSettings.LogLevel logLevel = MilalorSettings.LogLevel.DEBUG;
            Locale locale = LogConfig.locale;
            if (LogConfig.isLoggable(logLevel.priority)) {
                this.manager.logger.debug("execute", "Url = %s", networkRequest.url);
                this.manager.logger.debug("execute", "Headers = ");
                for (Map.Entry entry : headers.entrySet()) {
                    this.manager.logger.debug("execute", "\t[%s, %s]", entry.getKey(), entry.getValue());
                }
                this.manager.logger.debug("execute", "Payload = %s", payload);
            }
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(networkRequest.url).openConnection();
            DataOutputStream dataOutputStream = null;
            int responseCode = 0;
            try {
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                for (Map.Entry entry : headers.entrySet()) {
                    httpsURLConnection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
                // One minute, used for both the connect timeout and the read timeout.
                int millis = (int) TimeUnit.MINUTES.toMillis(1);
                httpsURLConnection.setConnectTimeout(millis);
                httpsURLConnection.setReadTimeout(millis);
                httpsURLConnection.setUseCaches(false);
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(networkRequest.hasBody);
                if (networkRequest.hasBody) {
                    dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                    dataOutputStream.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code sends the request and waits for the reply. An
                // exception leaves responseCode at 0.
                responseCode = httpsURLConnection.getResponseCode();
            } catch (Exception e) {
                this.manager.logger.error("executeRequest-1", e);
            } finally {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                httpsURLConnection.disconnect();
            }
            return responseCode;
        } catch (Exception e) {
            this.manager.logger.error("executeRequest-2", e);
            return 0;
        }
    }

    /**
     * Codes 0, 502, 503 and 504 keep the request at the queue head for a retry. Every other code,
     * 2xx and 4xx included, removes it. Every path posts one more what=2, so the chain continues
     * until the queue is empty.
     */
    public final void handleResponse(int responseCode, NetworkRequest request) {
        try {
            this.manager.logger.debug("handleRespond", "Response Code = %d", responseCode);
            // Failed sends (0) and gateway errors are retried with jittered backoff until the deadline
            if (responseCode == 0 || responseCode == 502 || responseCode == 503 || responseCode == 504) {
                // Measured from the first send, so the deadline covers all retries together, not
                // each attempt.
                long elapsedMs = SystemClock.elapsedRealtime() - request.startTimeMs;
                UploadConfig config = request.config;
                boolean withinDeadline = true;
                if (elapsedMs >= config.deadlineMs) {
                    withinDeadline = false;
                }
                if (withinDeadline) {
                    float minJitter = config.minJitter;
                    float random = (float) Math.random();
                    // Delay is a random factor in [minJitter, maxJitter) times the current
                    // backoff. For example, minJitter 0.5, maxJitter 1.5, random 0.4 and backoff
                    // 1000 give a factor of 0.9 and a delay of 900 ms. The next backoff is
                    // min(maxBackoffMs, 1000 × backoffMultiplier), so 2000 with a multiplier of 2.
                    float multiplier = ((config.maxJitter - config.minJitter) * random) + minJitter;
                    float currentBackoffMs = request.currentBackoffMs;
                    request.nextDelayMs = (long) (multiplier * currentBackoffMs);
                    request.retryCount++;
                    request.currentBackoffMs = Math.min(config.maxBackoffMs, (long) (currentBackoffMs * config.backoffMultiplier));
                    long delay = request.nextDelayMs;
                    Handler handler = this.manager.handler;
                    // No poll here, so the delayed what=2 resends the same head request.
                    handler.sendMessageDelayed(Message.obtain(handler, 2), delay);
                    return;
                } else {
                    // Past the deadline the request is dropped and the next one is sent at once.
                    this.queue.poll();
                    Handler handler = this.manager.handler;
                    handler.sendMessageDelayed(Message.obtain(handler, 2), 0);
                    this.manager.logger.debug("handleRespond", "Message reached deadline!");
                    return;
                }
            }
            this.queue.poll();
            Handler handler = this.manager.handler;
            handler.sendMessageDelayed(Message.obtain(handler, 2), 0);
        } catch (Exception e) {
            this.manager.logger.error("handleRespond", e);
            this.queue.poll();
            Handler handler = this.manager.handler;
            handler.sendMessageDelayed(Message.obtain(handler, 2), 0);
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            int what = msg.what;
            if (what == 1) {
                this.manager.logger.debug("handleMessage", "ADD");
                NetworkRequest request = (NetworkRequest) msg.obj;
                // When the queue holds queueLimit requests, the new request is discarded, not
                // queued.
                if (this.queue.size() < this.config.queueLimit) {
                    this.queue.add(request);
                    // Without this check, every add would start a second concurrent send chain.
                    if (!this.busy) {
                        this.busy = true;
                        Handler handler = this.manager.handler;
                        handler.sendMessageDelayed(Message.obtain(handler, 2), 0);
                    }
                } else {
                    this.manager.logger.warn("handleMessage", "Limit Reached - Package won't be added to queue.");
                }
            } else if (what != 2) {
                this.manager.logger.errorFormat("handleMessage", "Unknown msg.what = %d", what);
            } else {
                NetworkRequest request = (NetworkRequest) this.queue.peek();
                if (request != null) {
                    long retryCount = request.retryCount;
                    // The first send stamps the start time for the deadline. Later sends add
                    // X-Retry-Num with the count so far, for example "2" on the third attempt.
                    if (0 == retryCount) {
                        request.startTimeMs = SystemClock.elapsedRealtime();
                    } else {
                        request.headers.put("X-Retry-Num", String.valueOf(retryCount));
                    }
                    this.manager.logger.debug("handleMessage", "SEND");
                    handleResponse(executeRequest(request), request);
                } else {
                    // The chain ends on an empty queue; the next request added starts a new one.
                    this.busy = false;
                }
            }
        } catch (Exception e) {
            this.manager.logger.error("handleMessage", e);
        }
    }
}
