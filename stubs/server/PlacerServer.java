/*
 * Replacement for the SDK's REST server and its remote config server, which can't be had here.
 * A plain JDK HttpServer on 127.0.0.1 serving the calls the client makes (client.comm.Endpoints,
 * core.SdkConfigFetcher). It reads its data file at start: the registered app keys with their
 * remote config ("apps"), "places", "events", "venues", "geofences" and "beacons". Users, tokens,
 * place updates and reported monitors live in memory; each reported monitor is printed on a line.
 *
 * Start: java -cp target/classes server.PlacerServer PORT stubs/server/data.json
 * Tests: PlacerServer.start(0, "stubs/server/data.json"), then getPort() and stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class PlacerServer {

    // the error codes of client.comm.Endpoints
    static final int ERR_USER_NOT_LOGGED_IN = 1002;
    static final int ERR_INVALID_PRIVATE_KEY = 1003;
    static final int ERR_MISSING_ACCESS_TOKEN = 1004;
    static final int ERR_USER_ALREADY_EXISTS = 1006;
    static final int ERR_USER_NOT_EXISTS = 3002;
    static final int ERR_APP_NOT_EXISTS = 3003;

    /**
     * The fields a client edits on a place (Place setters, delete, markConfirmation); the others
     * are the server's own.
     */
    private static final List<String> PLACE_UPDATE_FIELDS = Arrays.asList("name", "type_id", "type",
            "venue_info", "is_active", "delete_reason_id", "delete_reason_text", "user_workspace");

    private final HttpServer httpServer;
    private final Map<String, Object> apps;
    private final List<Object> places;
    private final List<Object> events;
    private final List<Object> venues;
    private final Map<String, Object> geofences;
    private final Map<String, Object> beacons;

    // app key + "/" + udid -> user; access token -> user
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final List<String> reportedMonitors = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private PlacerServer(int port, Map<String, Object> data) throws IOException {
        apps = (Map<String, Object>) data.getOrDefault("apps", new HashMap<>());
        places = (List<Object>) data.getOrDefault("places", new ArrayList<>());
        events = (List<Object>) data.getOrDefault("events", new ArrayList<>());
        venues = (List<Object>) data.getOrDefault("venues", new ArrayList<>());
        geofences = (Map<String, Object>) data.getOrDefault("geofences", new HashMap<>());
        beacons = (Map<String, Object>) data.getOrDefault("beacons", new HashMap<>());

        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::handle);
    }

    /**
     * Reads the data file and starts listening on 127.0.0.1; port 0 takes a free port.
     */
    @SuppressWarnings("unchecked")
    public static PlacerServer start(int port, String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8);
        PlacerServer server = new PlacerServer(port, (Map<String, Object>) Json.parse(text));
        server.httpServer.start();
        System.out.println("PlacerServer: listening on http://127.0.0.1:" + server.getPort() + " with " + dataFile);
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PlacerServer PORT DATA_FILE");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1]);
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /**
     * The monitors reported so far, as the JSON text of each.
     */
    public synchronized List<String> getReportedMonitors() {
        return new ArrayList<>(reportedMonitors);
    }

    private static class HttpError extends Exception {
        final int status;
        final int code;

        HttpError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object response;
        try {
            response = route(exchange);
        } catch (HttpError e) {
            status = e.status;
            response = error(e.code, e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 400;
            response = error(0, "bad request - " + e.getMessage());
        }
        System.out.println("PlacerServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] body = Json.write(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(HttpExchange exchange) throws IOException, HttpError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        // {remote_config_base_url}/{appKey}/conf/v1/android.json, no token needed
        if (path.endsWith("/conf/v1/android.json") && method.equals("GET")) {
            String[] parts = path.split("/");
            return getConfig(parts[parts.length - 4]);
        }
        if (path.equals("/2/users/create") && method.equals("POST")) {
            return createUser(readBody(exchange));
        }
        if (path.equals("/2/users/login") && method.equals("POST")) {
            return login(readBody(exchange));
        }

        // In this stub the config, create and login calls are the only ones answered without an
        // access_token header; every later call needs a token that this server issued.
        Map<String, Object> user = checkToken(exchange.getRequestHeaders().getFirst("access_token"));

        if (path.equals("/2/monitor/report") && method.equals("POST")) {
            return reportMonitors(user, readBody(exchange));
        }
        if (path.equals("/2/places") && method.equals("GET")) {
            return success(filter(places, query, "first_visit_time", "last_visit_time", "id"));
        }
        if (path.equals("/2/events") && method.equals("GET")) {
            return success(filter(events, query, "start_time", "end_time", "place_id"));
        }
        if (path.startsWith("/2/places/") && path.endsWith("/update") && method.equals("POST")) {
            return updatePlace(path.substring("/2/places/".length(), path.length() - "/update".length()), readBody(exchange));
        }
        if (path.startsWith("/2/sdk/places/") && path.endsWith("/venues") && method.equals("GET")) {
            String placeId = path.substring("/2/sdk/places/".length(), path.length() - "/venues".length());
            List<Object> ret = new ArrayList<>();
            for (Object venue : venues) {
                if (placeId.equals(((Map<?, ?>) venue).get("place_id"))) {
                    ret.add(venue);
                }
            }
            return success(ret);
        }
        if (path.equals("/2/sdk/geofences/get") && method.equals("GET")) {
            return success(nearest(geofences, "geofences", query));
        }
        if (path.equals("/2/sdk/beacons_monitor") && method.equals("GET")) {
            return success(nearest(beacons, "beacons", query));
        }
        throw new HttpError(404, 0, "no such call - " + method + " " + path);
    }

    private Map<String, Object> getConfig(String appKey) throws HttpError {
        Map<?, ?> app = (Map<?, ?>) apps.get(appKey);
        if (app == null) {
            throw new HttpError(404, ERR_APP_NOT_EXISTS, "unknown app key - " + appKey);
        }
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("default_config", app.get("default_config"));
        return ret;
    }

    private synchronized Map<String, Object> createUser(Map<String, Object> body) throws HttpError {
        String appKey = (String) body.get("app_key");
        String udid = (String) body.get("udid");
        if (appKey == null || !apps.containsKey(appKey)) {
            throw new HttpError(404, ERR_APP_NOT_EXISTS, "unknown app key - " + appKey);
        }
        if (udid == null || udid.isEmpty()) {
            throw new HttpError(400, 0, "missing udid");
        }
        if (users.containsKey(appKey + "/" + udid)) {
            throw new HttpError(409, ERR_USER_ALREADY_EXISTS, "user already exists - " + udid);
        }
        Map<String, Object> user = new HashMap<>(body);
        user.put("private_key", UUID.randomUUID().toString());
        users.put(appKey + "/" + udid, user);
        System.out.println("PlacerServer: user created - " + udid + " for app key " + appKey);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("private_key", user.get("private_key"));
        data.put("access_token", newToken(user));
        return success(data);
    }

    private synchronized Map<String, Object> login(Map<String, Object> body) throws HttpError {
        String appKey = (String) body.get("app_key");
        if (appKey == null || !apps.containsKey(appKey)) {
            throw new HttpError(404, ERR_APP_NOT_EXISTS, "unknown app key - " + appKey);
        }
        Map<String, Object> user = users.get(appKey + "/" + body.get("id"));
        if (user == null) {
            throw new HttpError(404, ERR_USER_NOT_EXISTS, "no such user - " + body.get("id"));
        }
        if (!user.get("private_key").equals(body.get("private_key"))) {
            throw new HttpError(401, ERR_INVALID_PRIVATE_KEY, "wrong private key");
        }
        System.out.println("PlacerServer: user logged in - " + body.get("id"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", newToken(user));
        return success(data);
    }

    /**
     * Tokens in this stub never expire: each create or login adds one more, and the older ones
     * keep working.
     */
    private String newToken(Map<String, Object> user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private synchronized Map<String, Object> checkToken(String token) throws HttpError {
        if (token == null || token.isEmpty()) {
            throw new HttpError(401, ERR_MISSING_ACCESS_TOKEN, "missing access token");
        }
        Map<String, Object> user = tokens.get(token);
        if (user == null) {
            throw new HttpError(401, ERR_USER_NOT_LOGGED_IN, "user not logged in");
        }
        return user;
    }

    private synchronized Map<String, Object> reportMonitors(Map<String, Object> user, Map<String, Object> body) throws HttpError {
        Object monitors = body.get("monitors");
        if (!(monitors instanceof List)) {
            throw new HttpError(400, 0, "missing monitors");
        }
        for (Object monitor : (List<?>) monitors) {
            String line = Json.write(monitor);
            reportedMonitors.add(line);
            System.out.println("PlacerServer: monitor from " + user.get("udid") + ": " + line);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", ((List<?>) monitors).size());
        return success(data);
    }

    /**
     * Keeps the items whose [startKey, endKey] days meet the from/to days, whose idKey equals
     * place_id, and that are active when is_active=true; then cuts at limit. Dates are compared
     * by their "yyyy-MM-dd" prefix.
     */
    private synchronized List<Object> filter(List<Object> items, Map<String, String> query,
                                             String startKey, String endKey, String idKey) {
        String from = query.get("from");
        String to = query.get("to");
        String placeId = query.get("place_id");
        boolean activeOnly = "true".equals(query.get("is_active"));
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;

        List<Object> ret = new ArrayList<>();
        for (Object item : items) {
            Map<?, ?> map = (Map<?, ?>) item;
            // Only the first ten characters are compared, as strings, so time of day and zone play
            // no part. An item ending on the fifth meets from set to the fifth.
            if (from != null && day(map.get(endKey)).compareTo(from) < 0) continue;
            if (to != null && day(map.get(startKey)).compareTo(to) > 0) continue;
            if (placeId != null && !placeId.equals(map.get(idKey))) continue;
            // is_active is a JSON boolean, in data.json and in the place updates the client posts
            if (activeOnly && !"true".equals(String.valueOf(map.get("is_active")))) continue;
            if (ret.size() >= limit) break;
            ret.add(item);
        }
        return ret;
    }

    private static String day(Object date) {
        String s = String.valueOf(date);
        return s.length() >= 10 ? s.substring(0, 10) : s;
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> updatePlace(String placeId, Map<String, Object> body) throws HttpError {
        for (Object item : places) {
            Map<String, Object> place = (Map<String, Object>) item;
            if (placeId.equals(place.get("id"))) {
                // Only the listed fields are copied; other fields in the body are ignored, and
                // fields absent from the body keep their values.
                for (String field : PLACE_UPDATE_FIELDS) {
                    if (body.containsKey(field)) {
                        place.put(field, body.get(field));
                    }
                }
                System.out.println("PlacerServer: place updated - " + Json.write(place));
                return success(place);
            }
        }
        throw new HttpError(404, 0, "no such place - " + placeId);
    }

    /**
     * The data object with its item list sorted by distance from lat/long (an item's "loc", or
     * its geofence's "enclosing" or first circle) and cut at limit.
     */
    private Map<String, Object> nearest(Map<String, Object> source, String listKey, Map<String, String> query) {
        final double lat = Double.parseDouble(query.get("lat"));
        final double lon = Double.parseDouble(query.get("long"));
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;

        List<Object> items = new ArrayList<>((List<?>) source.getOrDefault(listKey, new ArrayList<>()));
        // The great-circle distance is recomputed for each comparison, and ties keep the data
        // file's order because List.sort is stable.
        items.sort(Comparator.comparingDouble(item -> distance(lat, lon, location((Map<?, ?>) item))));
        Map<String, Object> ret = new LinkedHashMap<>(source);
        ret.put(listKey, items.subList(0, Math.min(limit, items.size())));
        return ret;
    }

    private static Map<?, ?> location(Map<?, ?> item) {
        if (item.get("loc") != null) {
            return (Map<?, ?>) item.get("loc");
        }
        if (item.get("enclosing") != null) {
            return (Map<?, ?>) ((Map<?, ?>) item.get("enclosing")).get("loc");
        }
        return (Map<?, ?>) ((Map<?, ?>) ((List<?>) item.get("circles")).get(0)).get("loc");
    }

    /**
     * Great-circle distance in metres.
     */
    private static double distance(double lat, double lon, Map<?, ?> loc) {
        double lat2 = ((Number) loc.get("lat")).doubleValue();
        double lon2 = ((Number) loc.get("long")).doubleValue();
        double dLat = Math.toRadians(lat2 - lat);
        double dLon = Math.toRadians(lon2 - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Request bodies come gzipped as application/json-gzip (PlacerObjectRequest).
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new HashMap<>() : (Map<String, Object>) Json.parse(text);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("result", "success");
        ret.put("data", data);
        return ret;
    }

    /**
     * The shape comm.ServerError reads.
     */
    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("result", "error");
        ret.put("error_code", code);
        ret.put("error", message);
        return ret;
    }
}
