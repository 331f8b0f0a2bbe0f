// Stands in for the bug-report server that BugReporter posts to: receives each posted form on loopback, keeps it and prints it.
package filemaker;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BugReports {
    /** The reports received, each its form's fields by name. */
    public static final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    private BugReports() {
    }

    /** Starts receiving on a free loopback port; returns the URL to post reports to. */
    static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/BugReporter/Plugin", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            Map<String, String> form = new LinkedHashMap<>();
            for (String field : body.toString("UTF-8").split("&")) {
                int eq = field.indexOf('=');
                form.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
            }
            received.add(form);
            System.out.println("bug report received:");
            form.forEach((name, value) -> System.out.println("  " + name + ": "
                    + (name.equals("log") ? value.length() + " characters" : value.replace("\n", "\n    "))));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/BugReporter/Plugin";
    }
}
