/*
 * Stand-in for the behaviour SDK's collector, the server behind MilalorSettings' upload URL, which
 * cannot be had here. A small HTTPS server (the JDK's com.sun.net.httpserver) on a localhost port
 * (a free one by default): it takes POST /v1/record, decodes the envelope's payload (Base64, gunzip,
 * JSON), keeps and prints each segment, and answers 200, or the 5xx it is told to give next.
 *
 * TLS uses the self-signed certificate in collector.p12 beside this file (CN=localhost, with
 * localhost and 127.0.0.1 as subject alternative names), made once with the JDK's keytool:
 *   keytool -genkeypair -alias collector -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost
 *     -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore stubs/collector/collector.p12
 *     -storepass collector -keypass collector
 * A JVM trusts it with -Djavax.net.ssl.trustStore=stubs/collector/collector.p12
 * -Djavax.net.ssl.trustStorePassword=collector, or through trustInThisJvm().
 *
 * By hand, from the project root after a compile:
 *   java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar \
 *     collector.RecordCollector [port] [status,status,...]
 */
package collector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class RecordCollector {
    public static final String PATH = "/v1/record";
    public static final String KEYSTORE = "stubs/collector/collector.p12";
    private static final char[] PASSWORD = "collector".toCharArray();

    /** One upload as it arrived, with the status it was answered. */
    public static final class Received {
        /** The X-Retry-Num header; null on a first try. */
        public final String retryNum;
        public final int status;
        public final JsonObject envelope;
        /** The envelope's payload, decoded: the segment's JSON. */
        public final JsonObject segment;

        Received(String retryNum, int status, JsonObject envelope, JsonObject segment) {
            this.retryNum = retryNum;
            this.status = status;
            this.envelope = envelope;
            this.segment = segment;
        }
    }

    private final List<Received> received = new ArrayList<>();
    private final Queue<Integer> answers = new ConcurrentLinkedQueue<>();
    private final HttpsServer server;

    public RecordCollector(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + PATH;
    }

    /** The next uploads are answered with these statuses, one each; after them, 200. */
    public void answerNext(int... statuses) {
        for (int status : statuses) {
            answers.add(status);
        }
    }

    /** Waits up to timeoutMs for the upload at this index (0 = the first) and returns it, or null. */
    public synchronized Received await(int index, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received.size() <= index && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return index < received.size() ? received.get(index) : null;
    }

    public synchronized int count() {
        return received.size();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JsonObject envelope;
            String json;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                envelope = JsonParser.parseString(body).getAsJsonObject();
                // Base64.DEFAULT on the sender wraps lines, so the MIME decoder, which skips them.
                byte[] gzipped = Base64.getMimeDecoder().decode(envelope.get("payload").getAsString());
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                System.out.println("collector: 400, undecodable upload: " + e);
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            Integer next = answers.poll();
            int status = next == null ? 200 : next;
            String retryNum = exchange.getRequestHeaders().getFirst("X-Retry-Num");
            Received upload = new Received(retryNum, status, envelope, JsonParser.parseString(json).getAsJsonObject());
            synchronized (this) {
                received.add(upload);
                notifyAll();
            }
            System.out.println("collector: " + status + " seg_name=" + envelope.get("seg_name")
                    + " X-Retry-Num=" + retryNum + " segment=" + json);
            exchange.sendResponseHeaders(status, -1);
        } finally {
            exchange.close();
        }
    }

    private static SSLContext sslContext(boolean server) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        if (server) {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            context.init(keys.getKeyManagers(), null, null);
        } else {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            context.init(null, trust.getTrustManagers(), null);
        }
        return context;
    }

    /** Makes HttpsURLConnection in this JVM trust the collector's certificate (and only it). */
    public static void trustInThisJvm() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext(false).getSocketFactory());
    }

    public static void main(String[] args) throws Exception {
        RecordCollector collector = new RecordCollector(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            for (String status : args[1].split(",")) {
                collector.answerNext(Integer.parseInt(status.trim()));
            }
        }
        System.out.println("collector: listening on " + collector.url());
        System.out.println("collector: trust it with -Djavax.net.ssl.trustStore=" + KEYSTORE
                + " -Djavax.net.ssl.trustStorePassword=" + new String(PASSWORD));
    }
}
