package stubs;

import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.str;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for the production module: production, consume, quick production and
 * item transfer orders. The order is found by orderficheref, qprodref or itorderficheref; its LINES
 * (ORDERLINEREF, ITEMREF, AMOUNT, STLAMOUNT, and TRCODE where the order has several kinds of lines)
 * keep what is read, in main units, and its SCANS keep each accepted read (BARCODE, ORDERLINEREF,
 * AMOUNT, PACKET) so that a delete can take it back. A quick production order has consume (12),
 * production (13) and wastage (11) lines, an item transfer order source (1) and target (2) lines.
 * Result codes: 0 done, 1 the item is not on the order's lines, 5 the barcode needs an item
 * selection, 11 amount needed, 70 unknown packet, 77 not an item barcode, 80 some packet barcodes
 * failed.
 */
class ProductionRoutes {

    private static final int PRODUCTION = 13, SOURCE = 1, TARGET = 2;

    static void add(ErpStandIn erp) {
        erp.route("productionorder/barcodecheck", p -> check(erp, order(erp, p), null, p));
        erp.route("productionorder/customerbarcodecheck", p -> labelCheck(erp, p));
        erp.route("consumeorder/barcodecheck", p -> check(erp, order(erp, p), null, p));
        erp.route("consumeorder/packetbarcodecheck", p -> packetCheck(erp, order(erp, p), null, p));
        erp.route("quickproductionorder/barcodecheck", p -> check(erp, order(erp, p), PRODUCTION, p));
        erp.route("quickproductionorder/subbarcodecheck", p -> check(erp, order(erp, p), num(p, "trcode"), p));
        erp.route("quickproductionorder/addqprodline", p -> codes(addLine(erp, p)));
        erp.route("quickproductionorder/barcodedelete", p -> delete(order(erp, p), num(p, "trcode"), "BARCODE", str(p, "barcode")) ? 0 : 1);
        erp.route("quickproductionorder/substatusupdate", p -> {
            order(erp, p).put("SUBSTATUS", num(p, "status"));
            return 0;
        });
        erp.route("itemtransferorder/barcodechecksource", p -> check(erp, order(erp, p), SOURCE, p));
        erp.route("itemtransferorder/packetbarcodechecksource", p -> packetCheck(erp, order(erp, p), SOURCE, p));
        erp.route("itemtransferorder/barcodechecktarget", p -> check(erp, order(erp, p), TARGET, p));
        erp.route("itemtransferorder/barcodedelete", p -> delete(order(erp, p), num(p, "trcode"), "BARCODE", str(p, "barcode")) ? 0 : 1);
        erp.route("itemtransferorder/packetbarcodedelete", p -> delete(order(erp, p), num(p, "trcode"), "PACKET", str(p, "barcode")) ? codes(0)
                : codes(80, new JSONArray().put(new JSONObject().put("BARCODE", str(p, "barcode")).put("RESULT", 1))));
        erp.route("itemtransferorder/statusupdate", p -> {
            order(erp, p).put("STATUS", num(p, "status"));
            return 0;
        });
    }

    private static JSONArray codes(Object... values) {
        JSONArray out = new JSONArray();
        for (Object value : values)
            out.put(value);
        return out;
    }

    /** The order the request names: orderficheref, qprodref or itorderficheref. */
    private static JSONObject order(ErpStandIn erp, Map<String, String> p) throws JSONException {
        for (String key : new String[]{"orderficheref", "qprodref", "itorderficheref"})
            if (num(p, key) != 0)
                return erp.order(num(p, key));
        throw new IllegalArgumentException("no order given");
    }

    private static JSONArray scans(JSONObject order) throws JSONException {
        if (!order.has("SCANS"))
            order.put("SCANS", new JSONArray());
        return order.getJSONArray("SCANS");
    }

    /** The order's first line of the item among the lines of the trcode (all lines when null). */
    private static JSONObject line(JSONObject order, Integer trcode, Object itemRef) throws JSONException {
        JSONArray lines = order.getJSONArray("LINES");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if ((trcode == null || line.optInt("TRCODE") == trcode) && String.valueOf(itemRef).equals(line.opt("ITEMREF").toString()))
                return line;
        }
        return null;
    }

    /** The item the barcode names (the selected one when given), or the code 77 or 5. */
    private static Object item(ErpStandIn erp, String barcode, int selectedItemRef) throws JSONException {
        JSONArray items = erp.data().getJSONArray("items");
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

    private static JSONObject unitOf(JSONObject item, String barcode) throws JSONException {
        return find(item.getJSONArray("UNITS"), "LOGICALREF", find(item.getJSONArray("BARCODES"), "BARCODE", barcode).get("UOMREF"));
    }

    /** Adds the amount (main units) to the line and keeps the read. */
    private static void book(JSONObject order, JSONObject line, String barcode, double amount, String packet) throws JSONException {
        line.put("STLAMOUNT", line.optDouble("STLAMOUNT", 0) + amount);
        scans(order).put(new JSONObject().put("BARCODE", barcode).put("ORDERLINEREF", line.get("ORDERLINEREF"))
                .put("AMOUNT", amount).put("PACKET", packet));
    }

    /** [code] or [11, item, units, locations?] for one item barcode read against the lines of the trcode. */
    private static JSONArray check(ErpStandIn erp, JSONObject order, Integer trcode, Map<String, String> p) throws JSONException {
        String barcode = str(p, "barcode");
        Object found = item(erp, barcode, num(p, "selectedItemref"));
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        JSONObject line = line(order, trcode, item.get("LOGICALREF"));
        if (line == null)
            return codes(1);
        JSONObject unit = unitOf(item, barcode);
        String amount = str(p, "partialAmount");
        if (amount == null) {
            // A partial read, or an item tracked by lot or serial, asks for the amount first.
            if ("true".equalsIgnoreCase(p.get("ispartial")) || "true".equalsIgnoreCase(p.get("isPartial")) || item.optInt("TRACKTYPE") != 0)
                return amountNeeded(erp, order, line, item, barcode, unit, p);
            amount = "1";
        } else
            unit = find(item.getJSONArray("UNITS"), "LOGICALREF", num(p, "partialUomref"));
        book(order, line, barcode, Double.parseDouble(amount) * unit.getDouble("CONVFACT2") / unit.getDouble("CONVFACT1"), str(p, "packetBarcode"));
        return codes(0);
    }

    /** [11, item, units] and, for a location read, the order warehouse's locations. */
    private static JSONArray amountNeeded(ErpStandIn erp, JSONObject order, JSONObject line, JSONObject item, String barcode,
                                          JSONObject unit, Map<String, String> p) throws JSONException {
        double open = line.getDouble("AMOUNT") - line.optDouble("STLAMOUNT", 0);
        JSONObject details = new JSONObject().put("BARCODE", barcode).put("ITEMCODE", item.get("CODE"))
                .put("ITEMNAME", item.get("NAME")).put("BARCODEKIND", 3).put("BARCODETYPE", 1).put("CHECKTYPE", 0)
                .put("LSTAMOUNT", open).put("LWHAMOUNT", stock(erp, item)).put("ORDERUOMREF", unit.get("LOGICALREF"))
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
        if (!"true".equals(p.get("isLocation")))
            return codes(11, details, units);
        JSONArray locations = new JSONArray();
        JSONArray all = erp.data().getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.getJSONObject(i);
            if (location.optInt("SOURCEINDEX") == order.optInt("SOURCEINDEX"))
                locations.put(new JSONObject().put("LOGICALREF", location.get("LOGICALREF")).put("CODE", location.get("CODE"))
                        .put("BARCODE", location.get("CODE")).put("AMOUNT", locationStock(erp, item, location)));
        }
        return codes(11, details, units, locations);
    }

    private static double stock(ErpStandIn erp, JSONObject item) throws JSONException {
        double amount = 0;
        JSONArray stocks = erp.data().getJSONArray("locationStocks");
        for (int i = 0; i < stocks.length(); i++)
            if (stocks.getJSONObject(i).getInt("ITEMREF") == item.getInt("LOGICALREF"))
                amount += stocks.getJSONObject(i).getDouble("AMOUNT");
        return amount;
    }

    private static double locationStock(ErpStandIn erp, JSONObject item, JSONObject location) throws JSONException {
        JSONArray stocks = erp.data().getJSONArray("locationStocks");
        for (int i = 0; i < stocks.length(); i++) {
            JSONObject stock = stocks.getJSONObject(i);
            if (stock.getInt("ITEMREF") == item.getInt("LOGICALREF") && stock.getInt("LOCATIONREF") == location.getInt("LOGICALREF"))
                return stock.getDouble("AMOUNT");
        }
        return 0;
    }

    /**
     * A customer label read against the chosen line (the item's line when none is chosen): first
     * the label values are asked for with the line's amounts, then the label amount is booked.
     */
    private static JSONArray labelCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        String barcode = str(p, "barcode");
        Object found = item(erp, barcode, num(p, "selectedItemref"));
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        JSONObject line = num(p, "orderlineref") != 0 ? find(order.getJSONArray("LINES"), "ORDERLINEREF", num(p, "orderlineref"))
                : line(order, null, item.get("LOGICALREF"));
        if (line == null || line.getInt("ITEMREF") != item.getInt("LOGICALREF"))
            return codes(1);
        JSONObject main = find(item.getJSONArray("UNITS"), "MAINUNIT", 1);
        if (str(p, "labelamount") == null)
            return codes(11, new JSONObject().put("BARCODE", barcode).put("BARCODEKIND", 2).put("BARCODETYPE", 2)
                    .put("ITEMCODE", item.get("CODE")).put("ITEMNAME", item.get("NAME")).put("UNITCODE", main.get("CODE"))
                    .put("ORLAMOUNT", line.getDouble("AMOUNT")).put("STLAMOUNT", line.optDouble("STLAMOUNT", 0))
                    .put("AMOUNTISONE", false), new JSONArray());
        book(order, line, barcode, Double.parseDouble(str(p, "labelamount")), str(p, "packetBarcode"));
        return codes(0);
    }

    /** [0] when every item of the packet is booked, else [80, [{BARCODE, RESULT}]] for those that are not. */
    private static JSONArray packetCheck(ErpStandIn erp, JSONObject order, Integer trcode, Map<String, String> p) throws JSONException {
        JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", str(p, "barcode"));
        if (packet == null)
            return codes(70);
        JSONArray failed = new JSONArray();
        JSONArray items = packet.getJSONArray("ITEMS");
        for (int i = 0; i < items.length(); i++) {
            String barcode = items.getJSONObject(i).getString("BARCODE");
            Object found = item(erp, barcode, 0);
            JSONObject line = found instanceof JSONObject ? line(order, trcode, ((JSONObject) found).get("LOGICALREF")) : null;
            if (line == null) {
                failed.put(new JSONObject().put("BARCODE", barcode).put("RESULT", found instanceof JSONObject ? 1 : found));
                continue;
            }
            JSONObject unit = unitOf((JSONObject) found, barcode);
            book(order, line, barcode, items.getJSONObject(i).getDouble("AMOUNT") * unit.getDouble("CONVFACT2") / unit.getDouble("CONVFACT1"),
                    packet.getString("BARCODE"));
        }
        return failed.length() == 0 ? codes(0) : codes(80, failed);
    }

    /** Takes back the reads of the trcode's lines whose key (BARCODE: the last one, PACKET: all) holds the value. */
    private static boolean delete(JSONObject order, int trcode, String key, String value) throws JSONException {
        JSONArray scans = scans(order);
        boolean found = false;
        for (int i = scans.length() - 1; i >= 0 && !(found && key.equals("BARCODE")); i--) {
            JSONObject scan = scans.getJSONObject(i);
            JSONObject line = find(order.getJSONArray("LINES"), "ORDERLINEREF", scan.get("ORDERLINEREF"));
            if (scan.optString(key).equals(value) && line.optInt("TRCODE") == trcode) {
                line.put("STLAMOUNT", line.getDouble("STLAMOUNT") - scan.getDouble("AMOUNT"));
                scans.remove(i);
                found = true;
            }
        }
        return found;
    }

    /** A new line of the trcode on the quick production order, in main units. */
    private static int addLine(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        JSONObject item = erp.item(num(p, "itemref"));
        if (item == null)
            return 1;
        JSONArray lines = order.getJSONArray("LINES");
        int ref = order.getInt("LOGICALREF") * 100 + lines.length() + 1;
        double amount = Double.parseDouble(str(p, "amount")) * Double.parseDouble(str(p, "convfact2"))
                / Double.parseDouble(str(p, "convfact1"));
        lines.put(new JSONObject().put("ORDERLINEREF", ref).put("TRCODE", num(p, "trcode")).put("ITEMREF", item.get("LOGICALREF"))
                .put("VARIANTREF", num(p, "variantref")).put("USREF", num(p, "usref")).put("UOMREF", num(p, "uomref"))
                .put("AMOUNT", amount).put("STLAMOUNT", 0));
        return 0;
    }
}
