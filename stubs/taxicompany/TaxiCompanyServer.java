// Stand-in for the taxi company's back end at the manifest's baseUrl, which can't be had here:
// a small working replacement on the JDK's HttpServer, serving only what the app calls.
// Run alone: java -cp target/classes taxicompany.TaxiCompanyServer [port]
package taxicompany;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows one company, its push sender id and a few points of its town; keeps the drive requests
 * sent to it until they are canceled.
 */
public class TaxiCompanyServer {

    public static final int PORT = 8089;

    private static final String COMPANY_ID = "city-cabs";
    private static final String COMPANY_NAME = "City Cabs";
    private static final String SENDER_ID = "480215379116";
    private static final Object[][] POINTS = {
            {"Central Station", 48.2096, 16.3735},
            {"Airport", 48.1103, 16.5697},
            {"Old Town Square", 48.2085, 16.3721},
            {"University", 48.2132, 16.3600},
    };

    private final HttpServer server;
    private final Map<String, Map<String, String>> requests = new ConcurrentHashMap<String, Map<String, String>>();

    public TaxiCompanyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/public/start.elb", this::start);
        server.createContext("/public/map.elb", this::map);
        server.createContext("/locateNearestSinglePoint", this::locate);
        server.createContext("/callTaxiFromApp", this::callTaxi);
        server.createContext("/cancelTaxiFromApp", this::cancelTaxi);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new TaxiCompanyServer(port);
        System.out.println("Taxi company back end on http://localhost:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The drive request kept under this id, or null. */
    public Map<String, String> getRequest(String requestId) {
        return requests.get(requestId);
    }

    private void start(HttpExchange ex) throws IOException {
        if (!COMPANY_ID.equals(query(ex).get("companyId"))) {
            reply(ex, 404, "text/plain", "unknown company");
            return;
        }
        reply(ex, 200, "text/html", "<html><body><h1>" + COMPANY_NAME + "</h1>"
                + "<p>Tap Locate to find your position, then call a taxi.</p></body></html>");
    }

    private void map(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        double[] pos = position(q.get("latitude"), q.get("longitude"));
        if (pos == null) {
            reply(ex, 400, "text/plain", "bad position");
            return;
        }
        Object[] point = nearest(pos);
        reply(ex, 200, "text/html", "<html><body><h1>" + COMPANY_NAME + "</h1><p>Your position: "
                + pos[0] + ", " + pos[1] + "</p><p>Nearest known place: " + point[0] + " ("
                + distanceText(pos, point) + ")</p></body></html>");
    }

    private void locate(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        double[] pos = position(form.get("lat"), form.get("lng"));
        if (pos == null || !COMPANY_ID.equals(ex.getRequestHeaders().getFirst("companyId"))) {
            reply(ex, 400, "text/plain", "bad position or company");
            return;
        }
        Object[] point = nearest(pos);
        String mapUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/public/map.elb";
        reply(ex, 200, "application/json", "{\"name\":" + json(point[0]) + ",\"distance\":"
                + json(distanceText(pos, point)) + ",\"mapUrl\":" + json(mapUrl)
                + ",\"SENDER_ID\":" + json(SENDER_ID) + "}");
    }

    private void callTaxi(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String requestId = form.get("requestId");
        if (requestId == null || requestId.isEmpty()
                || position(form.get("latitude"), form.get("longitude")) == null) {
            reply(ex, 400, "text/plain", "missing request id or position");
            return;
        }
        requests.put(requestId, form);
        reply(ex, 200, "application/json", "{\"requestId\":" + json(requestId) + ",\"status\":\"RECEIVED\"}");
    }

    private void cancelTaxi(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String requestId = form.get("requestId");
        if (!"CANCEL".equals(form.get("actionType")) || requestId == null || requests.remove(requestId) == null) {
            reply(ex, 404, "text/plain", "unknown request");
            return;
        }
        reply(ex, 200, "application/json", "{\"requestId\":" + json(requestId) + ",\"status\":\"CANCELED\"}");
    }

    private static double[] position(String lat, String lng) {
        try {
            double[] pos = {Double.parseDouble(lat), Double.parseDouble(lng)};
            return Math.abs(pos[0]) <= 90 && Math.abs(pos[1]) <= 180 ? pos : null;
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    private static Object[] nearest(double[] pos) {
        Object[] best = POINTS[0];
        for (Object[] point : POINTS) {
            if (metres(pos, point) < metres(pos, best)) {
                best = point;
            }
        }
        return best;
    }

    /** Great-circle distance by the haversine formula. */
    private static double metres(double[] pos, Object[] point) {
        double lat1 = Math.toRadians(pos[0]), lat2 = Math.toRadians((Double) point[1]);
        double dLat = lat2 - lat1, dLng = Math.toRadians((Double) point[2] - pos[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String distanceText(double[] pos, Object[] point) {
        double m = metres(pos, point);
        return m < 1000 ? Math.round(m) + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000);
    }

    private static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String json(Object value) {
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
