/*
 * Local stand-in for the app's two servers (they are not reachable from here): the telemetry
 * endpoint (util/Telemetry, https://www.telemetry-server.example/sunnytrack/telem_nonlic/), which
 * answers as a licence server that always refuses (969 to s=DA and s=R, 200 otherwise), and the
 * feedback service the feedback form (io.doorbell.android.Doorbell) posts to, which keeps what it
 * received. HTTPS with the self-signed certificate that build/resources.py makes, taken from the
 * JVM's javax.net.ssl.keyStore. It listens on a free port of localhost and, while it runs, points
 * the app's settings sunnytrack.telemetry.host and sunnytrack.feedback.url at itself.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class StandInServer {
    /** Parameters of each telemetry report received (stuid, ov, av, s). */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** Parameters of each feedback received (message, email, and the form's key). */
    public static final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();

    private static HttpsServer server;
    private static String telemetryHost;
    private static String feedbackUrl;

    public static synchronized void start() throws IOException, NoSuchAlgorithmException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/sunnytrack/telem_nonlic/", exchange -> {
            Map<String, String> report = parse(exchange.getRequestURI().getRawQuery());
            reports.add(report);
            String s = report.get("s");
            answer(exchange, "DA".equals(s) || "R".equals(s) ? 969 : 200);
        });
        server.createContext("/applications/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                Map<String, String> received = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                received.putAll(parse(exchange.getRequestURI().getRawQuery()));
                feedback.add(received);
            }
            answer(exchange, 201);
        });
        server.start();
        String here = "localhost:" + server.getAddress().getPort();
        telemetryHost = set("sunnytrack.telemetry.host", here);
        feedbackUrl = set("sunnytrack.feedback.url", "https://" + here);
    }

    /** Stops the server and gives the settings back the values they had before start(). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            set("sunnytrack.telemetry.host", telemetryHost);
            set("sunnytrack.feedback.url", feedbackUrl);
        }
    }

    private static String set(String setting, String value) {
        return value == null ? System.clearProperty(setting) : System.setProperty(setting, value);
    }

    private static void answer(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
