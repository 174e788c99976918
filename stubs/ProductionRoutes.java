package stubs;

import static stubs.ErpStandIn.amountNeeded;
import static stubs.ErpStandIn.book;
import static stubs.ErpStandIn.chosenLine;
import static stubs.ErpStandIn.codes;
import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.labelNeeded;
import static stubs.ErpStandIn.mainAmount;
import static stubs.ErpStandIn.newLine;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.postedLine;
import static stubs.ErpStandIn.readAmount;
import static stubs.ErpStandIn.scans;
import static stubs.ErpStandIn.str;
import static stubs.ErpStandIn.takeBack;
import static stubs.ErpStandIn.unitOf;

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

    /** The order the request names: orderficheref, qprodref or itorderficheref. */
    private static JSONObject order(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = erp.order(p, "orderficheref", "qprodref", "itorderficheref");
        if (order == null)
            throw new IllegalArgumentException("no order given");
        return order;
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

    /** [code] or [11, item, units, locations?] for one item barcode read against the lines of the trcode. */
    private static JSONArray check(ErpStandIn erp, JSONObject order, Integer trcode, Map<String, String> p) throws JSONException {
        String barcode = str(p, "barcode");
        Object found = erp.scannedItem(barcode, num(p, "selectedItemref"), false);
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        JSONObject line = line(order, trcode, item.get("LOGICALREF"));
        if (line == null)
            line = newLine(order, item);
        if (line == null)
            return codes(1);
        JSONObject unit = unitOf(item, barcode);
        // A partial read, or an item tracked by lot or serial, asks for the amount first.
        Double amount = readAmount(p, item, unit, "true".equalsIgnoreCase(p.get("ispartial")) || "true".equalsIgnoreCase(p.get("isPartial")));
        if (amount == null) {
            // LWHAMOUNT is the item's stock; a location read also offers the order warehouse's locations with their stock.
            JSONArray reply = amountNeeded(line, item, barcode, unit, erp.onHand(item.getInt("LOGICALREF")));
            return "true".equals(p.get("isLocation")) ? reply.put(erp.warehouseLocations(order, item, true)) : reply;
        }
        book(order, line, barcode, amount, str(p, "packetBarcode"), null);
        return codes(0);
    }

    /**
     * A customer label read against the chosen line (the item's line when none is chosen): first
     * the label values are asked for with the line's amounts, then the label amount is booked.
     */
    private static JSONArray labelCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        String barcode = str(p, "barcode");
        Object found = erp.scannedItem(barcode, num(p, "selectedItemref"), false);
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        JSONObject line = chosenLine(order, p, item);
        if (line == null)
            return codes(1);
        if (str(p, "labelamount") == null)
            return labelNeeded(item, line, barcode);
        book(order, line, barcode, Double.parseDouble(str(p, "labelamount")), str(p, "packetBarcode"), null);
        return codes(0);
    }

    /** [0] when every item of the packet is booked, else [80, [{BARCODE, RESULT}]] for those that are not. */
    private static JSONArray packetCheck(ErpStandIn erp, JSONObject order, Integer trcode, Map<String, String> p) throws JSONException {
        JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", str(p, "barcode"));
        return ErpStandIn.packetCheck(packet, (barcode, amount) -> {
            Object found = erp.scannedItem(barcode, 0, false);
            JSONObject line = found instanceof JSONObject ? line(order, trcode, ((JSONObject) found).get("LOGICALREF")) : null;
            if (line == null)
                return found instanceof JSONObject ? 1 : (Integer) found;
            book(order, line, barcode, mainAmount(unitOf((JSONObject) found, barcode), amount), packet.getString("BARCODE"), null);
            return 0;
        });
    }

    /** Takes back the reads of the trcode's lines whose key (BARCODE: the last one, PACKET: all) holds the value. */
    private static boolean delete(JSONObject order, int trcode, String key, String value) throws JSONException {
        JSONArray scans = scans(order);
        boolean found = false;
        for (int i = scans.length() - 1; i >= 0 && !(found && key.equals("BARCODE")); i--) {
            JSONObject scan = scans.getJSONObject(i);
            JSONObject line = find(order.getJSONArray("LINES"), "ORDERLINEREF", scan.get("ORDERLINEREF"));
            if (scan.optString(key).equals(value) && line.optInt("TRCODE") == trcode) {
                takeBack(order, scans, i, false);
                found = true;
            }
        }
        return found;
    }

    /** A new line of the trcode on the quick production order, in main units. */
    private static int addLine(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        if (erp.item(num(p, "itemref")) == null)
            return 1;
        JSONArray lines = order.getJSONArray("LINES");
        int ref = order.getInt("LOGICALREF") * 100 + lines.length() + 1;
        lines.put(postedLine(p).put("ORDERLINEREF", ref).put("TRCODE", num(p, "trcode")));
        return 0;
    }
}
