package apistub;

import com.gartaren.speedtest.core.base.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the iSpeed API (oauth/token, oauth/check_token, v3/...) and for the speed-test
 * servers that its v3/servers list names; the real ones do not exist here. Written from the app's
 * callers (HomeFragment, HomeActivity, MainActivity, RequestApi, the engine's test point URLs) and
 * the contract in shared/GUIDE.md, on the JDK's own HTTP server. Every test point of the list
 * (servers.json, a class path resource) points back at this server. It also answers the app store's
 * details page that AboutActivity's update check reads, with the versions of store.json. Posted
 * data is kept in memory for tests to read. Run on its own: main [port], default 8765.
 */
public class ApiStandIn {
    private static final Type MAP = new TypeToken<Map<String, Object>>() {
    }.getType();
    private static final Type VERSIONS = new TypeToken<Map<String, String>>() {
    }.getType();
    private static final Type LIST = new TypeToken<List<Map<String, Object>>>() {
    }.getType();
    private static final int MIB = 1048576;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final List<Map<String, Object>> points;
    private final Map<String, String> versions;
    private final byte[] chunk = new byte[MIB];
    private final AtomicInteger counter = new AtomicInteger(1000);

    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> expired = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> dropped = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Map<String, Object>> results = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
    private final Map<String, Map<String, Object>> ratings = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
    private final Map<String, Map<String, Object>> clients = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
    private final List<Map<String, Object>> errorLogs = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Map<String, Map<String, String>> telemetry = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());

    private ApiStandIn(int port) throws IOException {
        points = gson.fromJson(new InputStreamReader(ApiStandIn.class.getResourceAsStream("/servers.json"), StandardCharsets.UTF_8), LIST);
        versions = Collections.synchronizedMap(gson.<Map<String, String>>fromJson(new InputStreamReader(
                ApiStandIn.class.getResourceAsStream("/store.json"), StandardCharsets.UTF_8), VERSIONS));
        new Random().nextBytes(chunk);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                dispatch(ex);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the server on port (0 = any free port). */
    public static ApiStandIn start(int port) throws IOException {
        return new ApiStandIn(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        System.out.println(start(port).getBaseUrl());
    }

    /** "http://127.0.0.1:PORT/", the value for the ispeed.api.url property. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public Set<String> issuedTokens() {
        return tokens;
    }

    /** Forgets every issued token, so the next call is refused with invalid_token. */
    public void revokeTokens() {
        tokens.clear();
    }

    /** Lets every issued token expire: check_token reports it inactive, v3 calls refuse it. */
    public void expireTokens() {
        expired.addAll(tokens);
        tokens.clear();
    }

    /** Paths (such as "v3/servers") answered by closing the connection, as a server gone away. */
    public Set<String> dropped() {
        return dropped;
    }

    /** Posted results by share code. */
    public Map<String, Map<String, Object>> results() {
        return results;
    }

    /** PUT v3/results/CODE bodies by share code. */
    public Map<String, Map<String, Object>> ratings() {
        return ratings;
    }

    /** Registered clients by client code. */
    public Map<String, Map<String, Object>> clients() {
        return clients;
    }

    /** The test points of servers.json that v3/servers lists (a list the caller may change). */
    public List<Map<String, Object>> points() {
        return points;
    }

    /** The version that the store's details page lists, by package (a map the caller may change). */
    public Map<String, String> versions() {
        return versions;
    }

    /** The store's details page URL up to "id=", the value for the ispeed.store.url property. */
    public String getStoreUrl() {
        return baseUrl + "store/apps/details?id=";
    }

    public List<Map<String, Object>> errorLogs() {
        return errorLogs;
    }

    /** Telemetry form fields by test id. */
    public Map<String, Map<String, String>> telemetry() {
        return telemetry;
    }

    private void dispatch(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String[] seg = path.split("/");
            if (dropped.contains(path)) {
                return;
            }
            if (seg.length >= 2 && seg[seg.length - 2].equals("share")) {
                share(ex, seg[seg.length - 1]);
            } else if (path.startsWith("speedtest/")) {
                testPoint(ex, seg[seg.length - 1]);
            } else if (path.equals("store/apps/details")) {
                storePage(ex, query(ex).get("id"));
            } else if (path.startsWith("oauth/")) {
                oauth(ex, path);
            } else if (!path.startsWith("v3/")) {
                json(ex, 404, map("error", "not_found"));
            } else if (!tokens.contains(bearer(ex))) {
                json(ex, 401, map("error", "invalid_token"));
            } else {
                api(ex, path);
            }
        } catch (IOException e) {
            // the client went away, e.g. the engine ending a download early
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private void oauth(HttpExchange ex, String path) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (Constants.CLIENT_ID + ":" + Constants.CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = form(ex, readBody(ex));
        if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            json(ex, 401, map("error", "invalid_client"));
        } else if (path.equals("oauth/token") && "client_credentials".equals(form.get("grant_type"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            json(ex, 200, map("access_token", token, "token_type", "bearer"));
        } else if (path.equals("oauth/check_token")) {
            if (tokens.contains(form.get("token"))) {
                json(ex, 200, map("active", true));
            } else if (expired.contains(form.get("token"))) {
                json(ex, 200, map("active", false));
            } else {
                json(ex, 400, map("error", "invalid_token"));
            }
        } else {
            json(ex, 400, map("error", "invalid_request"));
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        String body = readBody(ex);
        if (path.equals("v3/ip-info")) {
            json(ex, 200, map("ip", ip(ex), "isp", isp(ex)));
        } else if (path.equals("v3/servers")) {
            json(ex, 200, servers(query(ex).get("location")));
        } else if (path.equals("v3/results") && method.equals("POST")) {
            String code = "KQ" + counter.incrementAndGet();
            results.put(code, gson.<Map<String, Object>>fromJson(body, MAP));
            ex.getResponseHeaders().set("Location", baseUrl + "share/" + code);
            json(ex, 201, map("status", "SUCCESS", "message", "Lưu kết quả thành công, mã chia sẻ " + code));
        } else if (path.startsWith("v3/results/") && method.equals("PUT")) {
            String code = path.substring("v3/results/".length());
            if (results.containsKey(code)) {
                ratings.put(code, gson.<Map<String, Object>>fromJson(body, MAP));
                json(ex, 200, map("status", "SUCCESS", "message", "Đã nhận đánh giá cho " + code));
            } else {
                json(ex, 404, map("error", "not_found"));
            }
        } else if (path.equals("v3/clients") && method.equals("POST")) {
            String code = "CL" + counter.incrementAndGet();
            clients.put(code, gson.<Map<String, Object>>fromJson(body, MAP));
            json(ex, 200, map("status", "SUCCESS", "message", "Đăng ký thành công " + code));
        } else if (path.equals("v3/info-errors") && method.equals("POST")) {
            List<Map<String, Object>> logs = gson.fromJson(body, LIST);
            errorLogs.addAll(logs);
            json(ex, 200, map("status", "SUCCESS", "message", "Đã nhận " + logs.size() + " bản ghi lỗi"));
        } else {
            json(ex, 404, map("error", "not_found"));
        }
    }

    /** The test points, each served by this server, nearest first when location is "lat,lon". */
    private List<Map<String, Object>> servers(String location) {
        final double[] here = location == null ? null : new double[]{
                Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1])};
        List<Map<String, Object>> sorted = new ArrayList<>(points);
        if (here != null) {
            Collections.sort(sorted, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return Double.compare(km(here, a), km(here, b));
                }
            });
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : sorted) {
            list.add(map("id", ((Number) p.get("id")).intValue(), "name", p.get("name"), "city", p.get("city"),
                    "distance", here == null ? "" : Math.round(km(here, p)) + " km",
                    "server", baseUrl + p.get("path"), "dlURL", "garbage", "ulURL", "empty",
                    "pingURL", "empty", "getIpURL", "getIP"));
        }
        return list;
    }

    /** Great-circle (haversine) distance in km from here to a point of servers.json. */
    private static double km(double[] here, Map<String, Object> p) {
        double lat1 = Math.toRadians(here[0]);
        double lat2 = Math.toRadians(((Number) p.get("latitude")).doubleValue());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(((Number) p.get("longitude")).doubleValue() - here[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** What the speed-test engine asks of a test point: ping, download, upload, IP, telemetry. */
    private void testPoint(HttpExchange ex, String action) throws IOException {
        String method = ex.getRequestMethod();
        if (action.equals("empty")) {
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[65536];
            while (in.read(buf) != -1) {
                // upload bytes are discarded
            }
            ex.sendResponseHeaders(200, -1);
        } else if (action.equals("garbage")) {
            String size = query(ex).get("ckSize");
            long bytes = (long) ((size == null ? 4 : Double.parseDouble(size)) * MIB);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (long sent = 0; sent < bytes; sent += MIB) {
                out.write(chunk, 0, (int) Math.min(MIB, bytes - sent));
            }
            out.close();
        } else if (action.equals("getIP")) {
            json(ex, 200, map("processedString", ip(ex) + " - " + isp(ex)));
        } else if (action.equals("telemetry") && method.equals("POST")) {
            String id = String.valueOf(counter.incrementAndGet());
            telemetry.put(id, form(ex, readBody(ex)));
            text(ex, 200, "text/plain; charset=utf-8", "id " + id);
        } else {
            json(ex, 404, map("error", "not_found"));
        }
    }

    /** The store's details page of a package; its version sits at AboutActivity's selector. */
    private void storePage(HttpExchange ex, String id) throws IOException {
        String version = id == null ? null : versions.get(id);
        if (version == null) {
            text(ex, 404, "text/plain; charset=utf-8", "Không tìm thấy ứng dụng " + id);
        } else {
            text(ex, 200, "text/html; charset=utf-8", "<html><body><div></div><div></div><div></div><div class=\"hAyfc\">"
                    + "<div>Current Version</div><span><div><span>" + version + "</span></div></span></div></body></html>");
        }
    }

    /** The share link's page: the stored result (v3/results code or telemetry id). */
    private void share(HttpExchange ex, String code) throws IOException {
        Object data = results.containsKey(code) ? results.get(code) : telemetry.get(code);
        if (data == null) {
            text(ex, 404, "text/plain; charset=utf-8", "Không tìm thấy kết quả " + code);
        } else {
            text(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Kết quả đo " + code + "</h1><pre>"
                    + gson.toJson(data) + "</pre></body></html>");
        }
    }

    private static String ip(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String isp(HttpExchange ex) {
        InetAddress a = ex.getRemoteAddress().getAddress();
        if (a.isLoopbackAddress()) {
            return "Loopback";
        }
        return a.isSiteLocalAddress() || a.isLinkLocalAddress() ? "Mạng nội bộ" : "Không xác định";
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return urlEncoded(q == null ? "" : q);
    }

    /** Form fields of a urlencoded or multipart/form-data body. */
    private static Map<String, String> form(HttpExchange ex, String body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            return urlEncoded(body);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split("--" + boundary)) {
            int start = part.indexOf("name=\"");
            int headEnd = part.indexOf("\r\n\r\n");
            if (start < 0 || headEnd < 0) {
                continue;
            }
            String name = part.substring(start + 6, part.indexOf('"', start + 6));
            String value = part.substring(headEnd + 4);
            fields.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    private static Map<String, String> urlEncoded(String s) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private void json(HttpExchange ex, int status, Object body) throws IOException {
        text(ex, status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void text(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
