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
import java.util.Objects;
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

    /** Books one barcode of a packet with its amount (in the barcode's unit); answers its result code. */
    interface PacketItem {
        int book(String barcode, double amount) throws JSONException;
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
        JSONArray out = new JSONArray();
        for (JSONObject order : group(p)) {
            JSONArray lines = lines(order, null);
            for (int j = 0; j < lines.length(); j++)
                out.put(lines.get(j));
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

    /** The order named by the first of the keys that the request gives (an order ref each); null when it gives none. */
    JSONObject order(Map<String, String> p, String... keys) throws JSONException {
        for (String key : keys)
            if (num(p, key) != 0)
                return order(num(p, key));
        return null;
    }

    /** The order whose stock fiche (STFICHEREF, else LOGICALREF) is ref. */
    JSONObject fiche(int ref) throws JSONException {
        JSONObject order = find(data.getJSONArray("orders"), "STFICHEREF", ref);
        return order != null ? order : order(ref);
    }

    /** The orders of the bulk-sales group (groupCode, branch, sourceindex). */
    List<JSONObject> group(Map<String, String> p) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optString("GROUPCODE").equals(p.get("groupCode")) && order.optInt("BRANCH") == num(p, "branch")
                    && order.optInt("SOURCEINDEX") == num(p, "sourceindex"))
                out.add(order);
        }
        return out;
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

    /**
     * The item a read barcode names (the selected one when several do), or the code 77 (none) or 5
     * (several). With lotLabels a lot label ("stockBarcodes", not a packet: a rota's FEFO/reserved
     * stock) names its item first.
     */
    Object scannedItem(String barcode, int selectedItemRef, boolean lotLabels) throws JSONException {
        JSONObject lot = lotLabels ? find(data.getJSONArray("stockBarcodes"), "BARCODE", barcode) : null;
        if (lot != null && !lot.optBoolean("PACKET"))
            return item(lot.get("ITEMREF"));
        JSONArray items = data.getJSONArray("items");
        JSONObject found = null;
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (find(item.getJSONArray("BARCODES"), "BARCODE", barcode) == null)
                continue;
            if (item.getInt("LOGICALREF") == selectedItemRef)
                return item;
            found = item;
            count++;
        }
        return count == 0 ? (Object) 77 : count > 1 ? (Object) 5 : found;
    }

    /** The item's stock in all locations ("locationStocks"). */
    double onHand(int itemRef) throws JSONException {
        double amount = 0;
        JSONArray stocks = data.getJSONArray("locationStocks");
        for (int i = 0; i < stocks.length(); i++)
            if (stocks.getJSONObject(i).getInt("ITEMREF") == itemRef)
                amount += stocks.getJSONObject(i).getDouble("AMOUNT");
        return amount;
    }

    /** The item's stock at the location. */
    double stockAt(int itemRef, int locationRef) throws JSONException {
        double amount = 0;
        JSONArray stocks = data.getJSONArray("locationStocks");
        for (int i = 0; i < stocks.length(); i++)
            if (stocks.getJSONObject(i).getInt("ITEMREF") == itemRef && stocks.getJSONObject(i).getInt("LOCATIONREF") == locationRef)
                amount += stocks.getJSONObject(i).getDouble("AMOUNT");
        return amount;
    }

    /**
     * The locations of the order's warehouse, each read by its code. withStock: their ref and code
     * with the item's stock there as AMOUNT; else the whole location rows with AMOUNT 0.
     */
    JSONArray warehouseLocations(JSONObject order, JSONObject item, boolean withStock) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = data.getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.getJSONObject(i);
            if (location.optInt("SOURCEINDEX") != order.optInt("SOURCEINDEX"))
                continue;
            out.put(withStock ? new JSONObject().put("LOGICALREF", location.get("LOGICALREF")).put("CODE", location.get("CODE"))
                    .put("BARCODE", location.get("CODE")).put("AMOUNT", stockAt(item.getInt("LOGICALREF"), location.getInt("LOGICALREF")))
                    : copy(location).put("BARCODE", location.get("CODE")).put("AMOUNT", 0));
        }
        return out;
    }

    /** Order picking: the first read asks for a price (82); a priced read is booked, adding the item's line when missing. */
    JSONArray pickingCheck(JSONObject order, Map<String, String> p) throws JSONException {
        String barcode = str(p, "barcode");
        Object found = scannedItem(barcode, num(p, "selectedItemref"), true);
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        JSONObject unit = unitOf(item, barcode);
        if (str(p, "price") == null) {
            JSONObject info = new JSONObject().put("ITEMREF", item.get("LOGICALREF")).put("ITEMCODE", item.get("CODE"))
                    .put("ITEMNAME", item.get("NAME")).put("PRICEAUTHPARAMETER", 1).put("STOCK", 0).put("UNITCODE", unit.get("CODE"));
            JSONArray units = new JSONArray();
            for (int i = 0; i < item.getJSONArray("UNITS").length(); i++) {
                JSONObject u = item.getJSONArray("UNITS").getJSONObject(i);
                units.put(copy(u).put("DEFAULTUNIT", u.getInt("LOGICALREF") == unit.getInt("LOGICALREF") ? 1 : 0));
            }
            return codes(82, info, units);
        }
        JSONArray lines = order.getJSONArray("LINES");
        JSONObject line = find(lines, "ITEMREF", item.get("LOGICALREF"));
        if (line == null) {
            line = new JSONObject().put("ORDERLINEREF", order.getInt("LOGICALREF") * 100 + lines.length() + 1)
                    .put("ITEMREF", item.get("LOGICALREF")).put("AMOUNT", 0).put("STLAMOUNT", 0);
            lines.put(line);
        }
        unit = find(item.getJSONArray("UNITS"), "LOGICALREF", num(p, "uomref"));
        line.put("PRICE", Double.parseDouble(str(p, "price"))).put("PRICEREF", str(p, "priceref")).put("CURRTYPE", str(p, "currtype"));
        book(order, line, barcode, mainAmount(unit, Double.parseDouble(str(p, "amount"))), null, null);
        return codes(0);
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
            add(row, "UNITCODE", mainUnit(item).get("CODE"));
            add(row, "VARIANTREF", 0);
        }
        return row;
    }

    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    /** The first row whose key holds value (compared as text), or null. */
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

    // ---- reads of the order details: result codes, units, amounts, SCANS

    /** A reply of a result code and what goes with it: [code, ...]. */
    static JSONArray codes(Object... values) {
        JSONArray out = new JSONArray();
        for (Object value : values)
            out.put(value);
        return out;
    }

    static JSONObject mainUnit(JSONObject item) throws JSONException {
        return find(item.getJSONArray("UNITS"), "MAINUNIT", 1);
    }

    /** The unit of the item's barcode; the main unit when the item has no such barcode (a lot label). */
    static JSONObject unitOf(JSONObject item, String barcode) throws JSONException {
        JSONObject code = find(item.getJSONArray("BARCODES"), "BARCODE", barcode);
        return code == null ? mainUnit(item) : find(item.getJSONArray("UNITS"), "LOGICALREF", code.get("UOMREF"));
    }

    /** Main units in amount of the unit: CONVFACT1 of it make CONVFACT2 main units. */
    static double mainAmount(JSONObject unit, double amount) throws JSONException {
        return amount * unit.getDouble("CONVFACT2") / unit.getDouble("CONVFACT1");
    }

    /**
     * The read's amount in main units: partialAmount in the unit of partialUomref, else one of the
     * barcode's unit; null when it must be asked for (a partial read, or an item tracked by lot or serial).
     */
    static Double readAmount(Map<String, String> p, JSONObject item, JSONObject unit, boolean partial) throws JSONException {
        String amount = str(p, "partialAmount");
        if (amount != null)
            return mainAmount(find(item.getJSONArray("UNITS"), "LOGICALREF", num(p, "partialUomref")), Double.parseDouble(amount));
        if (partial || item.optInt("TRACKTYPE") != 0)
            return null;
        return mainAmount(unit, 1);
    }

    /** What the line still waits for: AMOUNT less what is read (STLAMOUNT). */
    static double open(JSONObject line) throws JSONException {
        return line.getDouble("AMOUNT") - line.optDouble("STLAMOUNT", 0);
    }

    /**
     * The code-11 reply, amount needed: [11, the item, its units with the line's open amount in
     * each], the barcode's unit chosen. LWHAMOUNT is left out when whAmount is null.
     */
    static JSONArray amountNeeded(JSONObject line, JSONObject item, String barcode, JSONObject unit, Double whAmount) throws JSONException {
        double open = open(line);
        JSONObject details = new JSONObject().put("BARCODE", barcode).put("ITEMCODE", item.get("CODE"))
                .put("ITEMNAME", item.get("NAME")).put("BARCODEKIND", 3).put("BARCODETYPE", 1).put("CHECKTYPE", 0)
                .put("LSTAMOUNT", open).put("LWHAMOUNT", whAmount).put("ORDERUOMREF", unit.get("LOGICALREF"))
                .put("AMOUNTISONE", false).put("LOCATIONOUT", false);
        JSONArray units = new JSONArray();
        JSONArray itemUnits = item.getJSONArray("UNITS");
        for (int i = 0; i < itemUnits.length(); i++) {
            JSONObject u = itemUnits.getJSONObject(i);
            boolean scanned = u.getInt("LOGICALREF") == unit.getInt("LOGICALREF");
            units.put(new JSONObject().put("LOGICALREF", u.get("LOGICALREF")).put("CODE", u.get("CODE"))
                    .put("MAINUNIT", u.get("MAINUNIT")).put("CONVFACT1", u.get("CONVFACT1")).put("CONVFACT2", u.get("CONVFACT2"))
                    .put("ORDERUNIT", scanned ? 1 : 0).put("DEFAULTUNIT", scanned ? 1 : 0)
                    .put("OAMOUNT", open * u.getDouble("CONVFACT1") / u.getDouble("CONVFACT2")));
        }
        return codes(11, details, units);
    }

    /** The code-11 reply for a customer label: the item with the line's amounts, no units. */
    static JSONArray labelNeeded(JSONObject item, JSONObject line, String barcode) throws JSONException {
        return codes(11, new JSONObject().put("BARCODE", barcode).put("BARCODEKIND", 2).put("BARCODETYPE", 2)
                .put("ITEMCODE", item.get("CODE")).put("ITEMNAME", item.get("NAME")).put("UNITCODE", mainUnit(item).get("CODE"))
                .put("ORLAMOUNT", line.getDouble("AMOUNT")).put("STLAMOUNT", line.optDouble("STLAMOUNT", 0))
                .put("AMOUNTISONE", false), new JSONArray());
    }

    /** The line the request chose (orderlineref), else the order's first line of the item; null when it is not the item's. */
    static JSONObject chosenLine(JSONObject order, Map<String, String> p, JSONObject item) throws JSONException {
        JSONObject line = num(p, "orderlineref") != 0 ? find(order.getJSONArray("LINES"), "ORDERLINEREF", num(p, "orderlineref"))
                : find(order.getJSONArray("LINES"), "ITEMREF", item.get("LOGICALREF"));
        return line == null || line.getInt("ITEMREF") != item.getInt("LOGICALREF") ? null : line;
    }

    /** A new empty line of the item on an order the terminal made with New (FROMTERMINAL); null on any other order. */
    static JSONObject newLine(JSONObject order, JSONObject item) throws JSONException {
        if (!order.optBoolean("FROMTERMINAL"))
            return null;
        JSONArray lines = order.getJSONArray("LINES");
        JSONObject line = new JSONObject().put("ORDERLINEREF", order.getInt("LOGICALREF") * 100 + lines.length() + 1)
                .put("ITEMREF", item.get("LOGICALREF")).put("AMOUNT", 0).put("STLAMOUNT", 0);
        lines.put(line);
        return line;
    }

    /** The order's reads (SCANS), kept so that a delete can take them back. */
    static JSONArray scans(JSONObject order) throws JSONException {
        if (!order.has("SCANS"))
            order.put("SCANS", new JSONArray());
        return order.getJSONArray("SCANS");
    }

    /** Adds the amount (main units) to the line and keeps the read; a null packet or location is left out. */
    static void book(JSONObject order, JSONObject line, String barcode, double amount, String packet, String location) throws JSONException {
        line.put("STLAMOUNT", line.optDouble("STLAMOUNT", 0) + amount);
        scans(order).put(new JSONObject().put("BARCODE", barcode).put("ORDERLINEREF", line.get("ORDERLINEREF"))
                .put("AMOUNT", amount).put("PACKET", packet).put("LOCATIONCODE", location));
    }

    /** [0] when every item of the packet is booked, else [80, [{BARCODE, RESULT}]] for those that are not; [70] for no packet. */
    static JSONArray packetCheck(JSONObject packet, PacketItem item) throws JSONException {
        if (packet == null)
            return codes(70);
        JSONArray failed = new JSONArray();
        JSONArray items = packet.getJSONArray("ITEMS");
        for (int i = 0; i < items.length(); i++) {
            String barcode = items.getJSONObject(i).getString("BARCODE");
            int result = item.book(barcode, items.getJSONObject(i).getDouble("AMOUNT"));
            if (result != 0)
                failed.put(new JSONObject().put("BARCODE", barcode).put("RESULT", result));
        }
        return failed.length() == 0 ? codes(0) : codes(80, failed);
    }

    /** A new order line as addline posts it: the item (itemref) with the amount, sent in its unit (uomref, convfact1/2), in main units. */
    static JSONObject postedLine(Map<String, String> p) throws JSONException {
        double amount = Double.parseDouble(str(p, "amount")) * Double.parseDouble(str(p, "convfact2"))
                / Double.parseDouble(str(p, "convfact1"));
        return new JSONObject().put("ITEMREF", num(p, "itemref")).put("VARIANTREF", num(p, "variantref")).put("USREF", num(p, "usref"))
                .put("UOMREF", num(p, "uomref")).put("AMOUNT", amount).put("STLAMOUNT", 0);
    }

    /**
     * Takes the read at index off its line (its ORDERLINEREF; with planned, a read that has none by its
     * PPRODLINEREF) and out of the scans.
     */
    static void takeBack(JSONObject order, JSONArray scans, int index, boolean planned) throws JSONException {
        JSONObject scan = scans.getJSONObject(index);
        String key = planned && !scan.has("ORDERLINEREF") ? "PPRODLINEREF" : "ORDERLINEREF";
        JSONObject line = find(order.getJSONArray("LINES"), key, scan.get(key));
        line.put("STLAMOUNT", line.getDouble("STLAMOUNT") - scan.getDouble("AMOUNT"));
        scans.remove(index);
    }

    /** Takes back the last read of the barcode that came from the packet (null: from none): 0, or 1 when there is none. */
    static int barcodeDelete(List<JSONObject> orders, String barcode, String packet) throws JSONException {
        for (JSONObject order : orders) {
            JSONArray scans = scans(order);
            for (int i = scans.length() - 1; i >= 0; i--) {
                JSONObject scan = scans.getJSONObject(i);
                if (scan.optString("BARCODE").equals(barcode) && Objects.equals(scan.isNull("PACKET") ? null : scan.getString("PACKET"), packet)) {
                    takeBack(order, scans, i, false);
                    return 0;
                }
            }
        }
        return 1;
    }

    /** Takes back every read that came from the packet: [0], or [80, [{BARCODE, RESULT}]] when none did. */
    static JSONArray packetDelete(List<JSONObject> orders, String packet, boolean planned) throws JSONException {
        boolean found = false;
        for (JSONObject order : orders) {
            JSONArray scans = scans(order);
            for (int i = scans.length() - 1; i >= 0; i--)
                if (scans.getJSONObject(i).optString("PACKET").equals(packet)) {
                    takeBack(order, scans, i, planned);
                    found = true;
                }
        }
        return found ? codes(0) : codes(80, new JSONArray().put(new JSONObject().put("BARCODE", packet).put("RESULT", 1)));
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
                result = p.containsKey("barcode1") ? pair(handler, p) : handler.handle(p);
            }
            reply = reply(true, result, "");
        } catch (Exception e) {
            reply = reply(false, null, route + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        send(exchange, 200, reply);
    }

    /**
     * A barcode pair (barcode1, barcode2) on a check route: each barcode goes through the route as
     * its "barcode". [0] when both are booked, else [80, [{BARCODE, RESULT}]] for those that failed.
     */
    private static Object pair(Route handler, Map<String, String> p) throws Exception {
        JSONArray failed = new JSONArray();
        for (String key : new String[]{"barcode1", "barcode2"}) {
            Map<String, String> one = new HashMap<>(p);
            one.put("barcode", p.get(key));
            int result = ((JSONArray) handler.handle(one)).getInt(0);
            if (result != 0)
                failed.put(new JSONObject().put("BARCODE", p.get(key)).put("RESULT", result));
        }
        return failed.length() == 0 ? codes(0) : codes(80, failed);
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
