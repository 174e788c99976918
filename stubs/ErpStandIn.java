/*
 * ERP server stand-in. It is not the real server: it stands in for the ERP server's HTTP API that
 * the app calls through Common/ApiClient, because the real one can't be had. It runs on the JDK's
 * com.sun.net.httpserver at 127.0.0.1, is seeded from stubs/erp-data.json, computes every reply
 * from that data and the request's parameters, and keeps in memory what the app posts, so later
 * calls see it.
 *
 * "token" takes the password-grant form and issues a random bearer token; every other route
 * without a valid "Authorization: Bearer" header gets HTTP 401. Replies are
 * {"Result":bool,"Data":any,"Message":string}; an unknown route or a failed handler answers
 * Result false with a message, which the app shows as a warning. The licence check always
 * refuses.
 *
 * Start: java -cp <test class path> stubs.ErpStandIn <port, 0 = free> [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErpStandIn {

    public static final String DATA_FILE = "stubs/erp-data.json";

    /** Answers one route: gets the request's parameters and returns the reply's Data. */
    interface Route {
        Object handle(Map<String, String> p) throws Exception;
    }

    // The tokens this server has issued; another server's token is refused.
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Route> routes = new HashMap<>();
    private int tokensIssued;

    public static void main(String[] args) throws Exception {
        ErpStandIn erp = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("ERP stand-in listening on http://127.0.0.1:" + erp.port() + "/");
    }

    public static ErpStandIn start(int port) throws IOException, JSONException {
        return start(port, DATA_FILE);
    }

    public static ErpStandIn start(int port, String dataFile) throws IOException, JSONException {
        return new ErpStandIn(port, read(dataFile));
    }

    private static JSONObject read(String dataFile) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    /** Puts the seed data back, dropping what the app has posted. */
    public void reset() throws IOException, JSONException {
        JSONObject seed = read(DATA_FILE);
        synchronized (data) {
            for (String key : new ArrayList<>(keys(data)))
                data.remove(key);
            for (String key : keys(seed))
                data.put(key, seed.get(key));
        }
    }

    private ErpStandIn(int port, JSONObject data) throws IOException {
        this.data = data;
        addCoreRoutes();
        DialogRoutes.add(this);
        RotaRoutes.add(this);
        LabelRoutes.add(this);
        ListRoutes.add(this);
        PlannedRoutes.add(this);
        TransferRoutes.add(this);
        BuyingGeneralRoutes.add(this);
        ProductionRoutes.add(this);
        SalesRoutes.add(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live data: the seed plus everything the app has posted since the start. */
    public JSONObject data() {
        return data;
    }

    /** How many tokens this instance has issued. */
    public int tokensIssued() {
        return tokensIssued;
    }

    /** Adds a route; each module's routes are added by its own class (DialogRoutes, ...). */
    void route(String path, Route handler) {
        routes.put(path, handler);
    }

    private void addCoreRoutes() {
        // Data false: this server is not the asking application's server.
        routes.put("setting/tryconnection", p -> data.getString("app").equals(p.get("app")));
        routes.put("setting/getperiods", p -> data.getJSONArray("periods"));
        // The licence server always refuses: no key is ever accepted.
        routes.put("setting/licenceControl", p -> false);
        // 118 tells the app that its version differs from the current one.
        routes.put("terminal/versioncontrol", p -> new JSONArray().put(data.getString("version").equals(p.get("version")) ? 0 : 118));
        routes.put("terminal/getall", p -> values(data.getJSONArray("terminals"), "NAME"));
        routes.put("terminal/login", this::login);
        routes.put("parameter/getall", p -> parameters());
        routes.put("order/adapterdesigndetail", p -> design(p.get("listViewName")));
        routes.put("order/browserfill", this::browse);
        routes.put("order/detailfill", p -> page(lines(order(num(p, "orderficheref")), null), p));
        routes.put("order/detailfillforshippingorderfromescrow", p -> page(lines(order(num(p, "orderficheref")), null), p));
        routes.put("order/detailfillwithtrcode", p -> page(lines(order(num(p, "ordref")), num(p, "trcode")), p));
        routes.put("order/detailfillforbulksales", this::bulkLines);
    }

    // ---- core routes

    /** [{TERMINALREF, PICKINGTYPE}, [module ids], [permission codes]]; TERMINALREF 0 when refused. */
    private Object login(Map<String, String> p) throws JSONException {
        JSONObject terminal = find(data.getJSONArray("terminals"), "NAME", p.get("terminalname"));
        boolean ok = terminal != null && terminal.getString("PASSWORD").equals(p.get("password"));
        JSONObject head = new JSONObject()
                .put("TERMINALREF", ok ? terminal.getInt("TERMINALREF") : 0)
                .put("PICKINGTYPE", ok ? terminal.getInt("PICKINGTYPE") : 0);
        return new JSONArray().put(head)
                .put(ok ? terminal.getJSONArray("MODULES") : new JSONArray())
                .put(ok ? terminal.getJSONArray("PERMISSIONS") : new JSONArray());
    }

    /** The "parameters" map as [{PARAMETERREF, VALUE}], VALUE a string. */
    private JSONArray parameters() throws JSONException {
        JSONObject values = data.getJSONObject("parameters");
        JSONArray out = new JSONArray();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(new JSONObject().put("PARAMETERREF", Integer.parseInt(key)).put("VALUE", values.getString(key)));
        }
        return out;
    }

    /** The column rows of the design that names this list: defaults, then the column's own fields. */
    private JSONArray design(String listViewName) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject designs = data.getJSONObject("designs");
        for (Iterator<String> keys = designs.keys(); keys.hasNext(); ) {
            JSONObject design = designs.getJSONObject(keys.next());
            if (!contains(design.getJSONArray("lists"), listViewName))
                continue;
            JSONArray columns = design.getJSONArray("columns");
            Map<Integer, Integer> columnsInRow = new HashMap<>();
            for (int i = 0; i < columns.length(); i++) {
                JSONObject row = merge(copy(data.getJSONObject("columnDefaults")), columns.getJSONObject(i));
                int rowIndex = row.getInt("ROWINDEX");
                Integer column = columnsInRow.containsKey(rowIndex) ? columnsInRow.get(rowIndex) : 0;
                columnsInRow.put(rowIndex, column + 1);
                row.put("LOGICALREF", i + 1).put("COLUMNINDEX", column);
                out.put(row);
            }
        }
        return out;
    }

    /**
     * The orders of the list's module ("lists" maps list-view name to MODULEREF) whose TRCODE is
     * the asked one; trcode 0 takes all of them. An optional text filter, paged by reccount.
     */
    private Object browse(Map<String, String> p) throws JSONException {
        if (data.getJSONObject("lists").opt(p.get("listViewName")) instanceof String) // the rows of another data list
            return page(data.getJSONArray(data.getJSONObject("lists").getString(p.get("listViewName"))), p);
        int module = data.getJSONObject("lists").optInt(p.get("listViewName"), -1);
        int trcode = num(p, "trcode");
        String filter = str(p, "filter");
        JSONArray orders = data.getJSONArray("orders");
        JSONArray out = new JSONArray();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optInt("MODULEREF") != module || (trcode != 0 && order.optInt("TRCODE") != trcode))
                continue;
            JSONObject row = enrich(copy(order));
            row.remove("LINES");
            if (filter == null || matches(row, filter))
                out.put(row);
        }
        return page(out, p);
    }

    /** The lines of every order in the group (groupCode, branch, sourceindex). */
    private Object bulkLines(Map<String, String> p) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        JSONArray out = new JSONArray();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optString("GROUPCODE").equals(p.get("groupCode")) && order.optInt("BRANCH") == num(p, "branch")
                    && order.optInt("SOURCEINDEX") == num(p, "sourceindex")) {
                JSONArray lines = lines(order, null);
                for (int j = 0; j < lines.length(); j++)
                    out.put(lines.get(j));
            }
        }
        return page(out, p);
    }

    // ---- shared helpers

    /** The order whose LOGICALREF or PPRODORDFICHEREF is ref. */
    public JSONObject order(int ref) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optInt("LOGICALREF") == ref || order.optInt("PPRODORDFICHEREF", -1) == ref)
                return order;
        }
        throw new IllegalArgumentException("Order " + ref + " not found");
    }

    /** The order's lines with their item's names, only those of the trcode when one is given. */
    JSONArray lines(JSONObject order, Integer trcode) throws JSONException {
        JSONArray lines = order.getJSONArray("LINES");
        JSONArray out = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (trcode == null || line.optInt("TRCODE") == trcode)
                out.put(enrich(copy(line)));
        }
        return out;
    }

    JSONObject item(Object ref) throws JSONException {
        return find(data.getJSONArray("items"), "LOGICALREF", ref);
    }

    /** The item that carries this barcode, or null. */
    JSONObject itemByBarcode(String barcode) throws JSONException {
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (find(items.getJSONObject(i).getJSONArray("BARCODES"), "BARCODE", barcode) != null)
                return items.getJSONObject(i);
        return null;
    }

    /** Adds the names the row's refs point at (client, warehouses, item); fields it has stay. */
    JSONObject enrich(JSONObject row) throws JSONException {
        JSONObject client = find(data.getJSONArray("clients"), "LOGICALREF", row.opt("CLIENTREF"));
        if (client != null)
            add(row, "CLIENTNAME", client.get("CLIENTNAME"));
        JSONObject source = find(data.getJSONArray("warehouses"), "NR", row.opt("SOURCEINDEX"));
        if (source != null)
            add(row, "SOURCENAME", source.get("NAME"));
        JSONObject dest = find(data.getJSONArray("warehouses"), "NR", row.opt("DESTINDEX"));
        if (dest != null)
            add(row, "DESTNAME", dest.get("NAME"));
        JSONObject item = item(row.opt("ITEMREF"));
        if (item != null) {
            add(row, "CODE", item.get("CODE"));
            add(row, "ITEMCODE", item.get("CODE"));
            add(row, "NAME", item.get("NAME"));
            add(row, "ITEMNAME", item.get("NAME"));
            add(row, "UNITCODE", find(item.getJSONArray("UNITS"), "MAINUNIT", 1).get("CODE"));
            add(row, "VARIANTREF", 0);
        }
        return row;
    }

    /** The first row whose key holds value (compared as text), or null. */
    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    static JSONObject find(JSONArray rows, String key, Object value) throws JSONException {
        if (value == null)
            return null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(row.opt(key)).equals(String.valueOf(value)))
                return row;
        }
        return null;
    }

    static JSONArray values(JSONArray rows, String key) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++)
            out.put(rows.getJSONObject(i).get(key));
        return out;
    }

    static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getString(i).equals(value))
                return true;
        return false;
    }

    /** True when one of the row's values contains the text, ignoring case. */
    static boolean matches(JSONObject row, String text) throws JSONException {
        for (Iterator<String> keys = row.keys(); keys.hasNext(); )
            if (row.get(keys.next()).toString().toLowerCase().contains(text.toLowerCase()))
                return true;
        return false;
    }

    /** The first reccount rows; all of them when reccount is 0 or not sent. */
    static JSONArray page(JSONArray rows, Map<String, String> p) throws JSONException {
        int count = num(p, "reccount");
        if (count <= 0 || rows.length() <= count)
            return rows;
        JSONArray out = new JSONArray();
        for (int i = 0; i < count; i++)
            out.put(rows.get(i));
        return out;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    static void add(JSONObject row, String key, Object value) throws JSONException {
        if (!row.has(key))
            row.put(key, value);
    }

    /** The parameter's text; null when it is missing or was sent as "null". */
    static String str(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null || value.equals("null") ? null : value;
    }

    /** The parameter as an int; 0 when it is missing, empty or "null". */
    static int num(Map<String, String> p, String name) {
        String value = str(p, name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> p = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        byte[] raw = readAll(exchange.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // A raw body (an uploaded image) is kept as Base64 under "body"; it may come typed as a form.
        if (raw.length > 0)
            p.put("body", java.util.Base64.getEncoder().encodeToString(raw));
        if (type != null && type.startsWith("application/x-www-form-urlencoded") && body.indexOf('\ufffd') < 0)
            parse(body, p);

        if (route.equals("token")) {
            token(exchange, p);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            send(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }

        String reply;
        try {
            Route handler = routes.get(route);
            if (handler == null)
                throw new IllegalArgumentException("unknown route");
            Object result;
            synchronized (data) {
                result = handler.handle(p);
            }
            reply = reply(true, result, "");
        } catch (Exception e) {
            reply = reply(false, null, route + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        send(exchange, 200, reply);
    }

    private void token(HttpExchange exchange, Map<String, String> p) throws IOException {
        if (!"password".equals(p.get("grant_type"))) {
            send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        tokensIssued++;
        send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
    }

    private static String reply(boolean result, Object data, String message) {
        try {
            return new JSONObject().put("Result", result).put("Data", data == null ? JSONObject.NULL : data)
                    .put("Message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(String query, Map<String, String> p) throws IOException {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int at = pair.indexOf('=');
            String name = at < 0 ? pair : pair.substring(0, at);
            p.put(URLDecoder.decode(name, "UTF-8"), at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Writes the JSON text with non-ASCII characters escaped, so any client charset reads it right. */
    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        StringBuilder text = new StringBuilder();
        for (char c : json.toCharArray())
            text.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        byte[] bytes = text.toString().getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
