package stubs;

import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.str;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for the buying and general order details and the detail base
 * (app.order.base.OrderDetailBaseActivity). An order is found by orderficheref (orficheref for
 * picking), else by its STFICHEREF; its LINES (ORDERLINEREF, ITEMREF, AMOUNT, STLAMOUNT) keep
 * what is read, in main units, and its SCANS keep each accepted read (BARCODE, ORDERLINEREF,
 * AMOUNT, PACKET) so that a delete can take it back. Result codes: 0 done, 1 the item is not on
 * the order, 5 the barcode needs an item selection, 11 amount needed, 70 unknown packet, 77 not
 * an item barcode, 80 some packet barcodes failed, 82 a price is needed, 113 the packet must be chosen.
 */
class BuyingGeneralRoutes {

    static void add(ErpStandIn erp) {
        for (String route : new String[]{"buyingreturnorder/barcodecheck", "wastageorder/barcodecheck",
                "depottransferorder/barcodecheck", "depottransfercontrol/barcodecheck", "buyingorder/barcodecheck",
                "countingorder/barcodecheck", "locationfeedingorder/barcodecheck"})
            erp.route(route, p -> barcodeCheck(erp, p));
        // A depot transfer read of a barcode that a packet in the source warehouse holds asks for
        // that packet first (113); the read then keeps the packet it came out of.
        erp.route("depottransferorder/barcodecheck", p -> {
            if (str(p, "packetBarcode") == null && inSourcePacket(erp, order(erp, p), str(p, "barcode")))
                return codes(113);
            JSONArray reply = barcodeCheck(erp, p);
            if (reply.getInt(0) == 0 && str(p, "packetBarcode") != null)
                scans(order(erp, p)).getJSONObject(scans(order(erp, p)).length() - 1).put("FROMPACKET", str(p, "packetBarcode"));
            return reply;
        });
        erp.route("buyingreturnorder/subbarcodecheck", p -> barcodeCheck(erp, p));
        erp.route("missinglabelorder/barcodecheck", p -> new JSONArray().put(barcodeCheck(erp, p).get(0)));
        erp.route("orderpicking/buyingbarcodecheck", p -> pickingCheck(erp, p));
        for (String route : new String[]{"wastageorder/packetbarcodecheck", "depottransferorder/packetbarcodecheck",
                "depottransfercontrol/packetbarcodecheck", "orderpicking/buyingpacketbarcodecheck"})
            erp.route(route, p -> packetCheck(erp, p));
        erp.route("depottransfercontrol/barcodedelete", p -> barcodeDelete(erp, p));
        erp.route("depottransfercontrol/packetbarcodedelete", p -> packetDelete(erp, p));
        erp.route("depottransfercontrol/statusupdate", p -> statusUpdate(erp, p));
        erp.route("order/statusupdate", p -> statusUpdate(erp, p));
        erp.route("order/transrefupdate", p -> {
            order(erp, p).put("TRANSREF", num(p, "transref"));
            return 0;
        });
    }

    private static JSONArray codes(Object... values) {
        JSONArray out = new JSONArray();
        for (Object value : values)
            out.put(value);
        return out;
    }

    /** The order the request names: orderficheref or orficheref, else the one with the stficheref. */
    static JSONObject order(ErpStandIn erp, Map<String, String> p) throws JSONException {
        for (String key : new String[]{"orderficheref", "orficheref"})
            if (num(p, key) != 0)
                return erp.order(num(p, key));
        JSONObject order = find(erp.data().getJSONArray("orders"), "STFICHEREF", num(p, "stficheref"));
        if (order == null)
            throw new IllegalArgumentException("no order given");
        return order;
    }

    private static JSONArray scans(JSONObject order) throws JSONException {
        if (!order.has("SCANS"))
            order.put("SCANS", new JSONArray());
        return order.getJSONArray("SCANS");
    }

    /** The item the barcode names (the selected one when given), or the code 77 or 5. */
    private static Object item(ErpStandIn erp, String barcode, int selectedItemRef) throws JSONException {
        JSONArray items = erp.data().getJSONArray("items");
        JSONObject lot = find(erp.data().getJSONArray("stockBarcodes"), "BARCODE", barcode);
        if (lot != null && !lot.optBoolean("PACKET")) // a lot label (a rota's FEFO/reserved stock) names its item
            return erp.item(lot.get("ITEMREF"));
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

    /** True when a packet kept at a location of the order's source warehouse ("stockBarcodes" PACKET) holds the barcode. */
    private static boolean inSourcePacket(ErpStandIn erp, JSONObject order, String barcode) throws JSONException {
        JSONArray stock = erp.data().getJSONArray("stockBarcodes");
        for (int i = 0; i < stock.length(); i++) {
            JSONObject row = stock.getJSONObject(i);
            JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", row.get("BARCODE"));
            JSONObject location = find(erp.data().getJSONArray("locations"), "LOGICALREF", row.get("LOCATIONREF"));
            if (row.optBoolean("PACKET") && packet != null && location.optInt("SOURCEINDEX") == order.optInt("SOURCEINDEX")
                    && find(packet.getJSONArray("ITEMS"), "BARCODE", barcode) != null)
                return true;
        }
        return false;
    }

    private static JSONObject unitOf(JSONObject item, String barcode) throws JSONException {
        JSONObject code = find(item.getJSONArray("BARCODES"), "BARCODE", barcode);
        return code == null ? find(item.getJSONArray("UNITS"), "MAINUNIT", 1) : find(item.getJSONArray("UNITS"), "LOGICALREF", code.get("UOMREF"));
    }

    /** Adds the amount (main units) to the line and keeps the read. */
    private static void book(JSONObject order, JSONObject line, String barcode, double amount, String packet) throws JSONException {
        line.put("STLAMOUNT", line.optDouble("STLAMOUNT", 0) + amount);
        scans(order).put(new JSONObject().put("BARCODE", barcode).put("ORDERLINEREF", line.get("ORDERLINEREF"))
                .put("AMOUNT", amount).put("PACKET", packet));
    }

    /** CHK: [code] or [11, item, units, locations?] for one item barcode. */
    private static JSONArray barcodeCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        String barcode = str(p, "barcode");
        Object found = item(erp, barcode, num(p, "selectedItemref"));
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        // The sub list books on the chosen line, the others on the item's first line.
        JSONObject line = num(p, "orderlineref") != 0 ? find(order.getJSONArray("LINES"), "ORDERLINEREF", num(p, "orderlineref"))
                : find(order.getJSONArray("LINES"), "ITEMREF", item.get("LOGICALREF"));
        if (line == null || line.getInt("ITEMREF") != item.getInt("LOGICALREF"))
            return codes(1);
        JSONObject unit = unitOf(item, barcode);
        String amount = str(p, "partialAmount");
        if (amount == null) {
            // A partial read, or an item tracked by lot or serial, asks for the amount first.
            // (the depot transfer screens send the flag as "ispartial")
            if ("true".equalsIgnoreCase(p.get("isPartial")) || "true".equalsIgnoreCase(p.get("ispartial")) || item.optInt("TRACKTYPE") != 0)
                return amountNeeded(erp, order, line, item, barcode, unit, p);
            amount = "1";
        } else
            unit = find(item.getJSONArray("UNITS"), "LOGICALREF", num(p, "partialUomref"));
        book(order, line, barcode, Double.parseDouble(amount) * unit.getDouble("CONVFACT2") / unit.getDouble("CONVFACT1"), null);
        return codes(0);
    }

    private static JSONArray amountNeeded(ErpStandIn erp, JSONObject order, JSONObject line, JSONObject item, String barcode,
                                         JSONObject unit, Map<String, String> p) throws JSONException {
        double open = line.getDouble("AMOUNT") - line.optDouble("STLAMOUNT", 0);
        JSONObject details = new JSONObject().put("BARCODE", barcode).put("ITEMCODE", item.get("CODE"))
                .put("ITEMNAME", item.get("NAME")).put("BARCODEKIND", 3).put("BARCODETYPE", 1).put("CHECKTYPE", 0)
                .put("LSTAMOUNT", open).put("LWHAMOUNT", open).put("ORDERUOMREF", unit.get("LOGICALREF"))
                .put("AMOUNTISONE", false).put("LOCATIONOUT", false);
        JSONArray units = new JSONArray();
        JSONArray itemUnits = item.getJSONArray("UNITS");
        for (int i = 0; i < itemUnits.length(); i++) {
            JSONObject u = itemUnits.getJSONObject(i);
            boolean scanned = u.getInt("LOGICALREF") == unit.getInt("LOGICALREF");
            units.put(ErpStandIn.copy(u).put("ORDERUNIT", scanned ? 1 : 0).put("DEFAULTUNIT", scanned ? 1 : 0)
                    .put("OAMOUNT", open * u.getDouble("CONVFACT1") / u.getDouble("CONVFACT2")));
        }
        if (!"true".equalsIgnoreCase(p.get("isLocation")))
            return codes(11, details, units);
        // A location read also offers the order's warehouse locations.
        JSONArray locations = new JSONArray();
        JSONArray all = erp.data().getJSONArray("locations");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optInt("SOURCEINDEX") == order.optInt("SOURCEINDEX"))
                locations.put(ErpStandIn.copy(all.getJSONObject(i)).put("BARCODE", all.getJSONObject(i).get("CODE")).put("AMOUNT", 0));
        return codes(11, details, units, locations);
    }

    /** Buying picking: the first read asks for a price (82); a priced read is booked, adding the item's line when missing. */
    private static JSONArray pickingCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        String barcode = str(p, "barcode");
        Object found = item(erp, barcode, num(p, "selectedItemref"));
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
                units.put(ErpStandIn.copy(u).put("DEFAULTUNIT", u.getInt("LOGICALREF") == unit.getInt("LOGICALREF") ? 1 : 0));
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
        book(order, line, barcode, Double.parseDouble(str(p, "amount")) * unit.getDouble("CONVFACT2") / unit.getDouble("CONVFACT1"), null);
        return codes(0);
    }

    /** PKT: [0] when every item of the packet is booked, else [80, [{BARCODE, RESULT}]]; 70 for an unknown packet. */
    private static JSONArray packetCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", str(p, "barcode"));
        if (packet == null)
            return codes(70);
        JSONArray failed = new JSONArray();
        JSONArray items = packet.getJSONArray("ITEMS");
        for (int i = 0; i < items.length(); i++) {
            String barcode = items.getJSONObject(i).getString("BARCODE");
            JSONObject item = erp.itemByBarcode(barcode);
            JSONObject line = item == null ? null : find(order.getJSONArray("LINES"), "ITEMREF", item.get("LOGICALREF"));
            if (line == null) {
                failed.put(new JSONObject().put("BARCODE", barcode).put("RESULT", item == null ? 77 : 1));
                continue;
            }
            JSONObject unit = unitOf(item, barcode);
            book(order, line, barcode, items.getJSONObject(i).getDouble("AMOUNT") * unit.getDouble("CONVFACT2")
                    / unit.getDouble("CONVFACT1"), packet.getString("BARCODE"));
        }
        return failed.length() == 0 ? codes(0) : codes(80, failed);
    }

    /** Takes back the last read of the barcode: 0, or 1 when it was not read on this order. */
    private static int barcodeDelete(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        JSONArray scans = scans(order);
        for (int i = scans.length() - 1; i >= 0; i--)
            if (scans.getJSONObject(i).optString("BARCODE").equals(str(p, "barcode")) && scans.getJSONObject(i).isNull("PACKET")) {
                takeBack(order, scans, i);
                return 0;
            }
        return 1;
    }

    /** Takes back every read that came from the packet: [0], or [80, [{BARCODE, RESULT}]] for a packet not read. */
    private static JSONArray packetDelete(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        JSONArray scans = scans(order);
        boolean found = false;
        for (int i = scans.length() - 1; i >= 0; i--)
            if (scans.getJSONObject(i).optString("PACKET").equals(str(p, "barcode"))) {
                takeBack(order, scans, i);
                found = true;
            }
        return found ? codes(0) : codes(80, new JSONArray().put(new JSONObject().put("BARCODE", str(p, "barcode")).put("RESULT", 1)));
    }

    private static void takeBack(JSONObject order, JSONArray scans, int index) throws JSONException {
        JSONObject scan = scans.getJSONObject(index);
        JSONObject line = find(order.getJSONArray("LINES"), "ORDERLINEREF", scan.get("ORDERLINEREF"));
        line.put("STLAMOUNT", line.getDouble("STLAMOUNT") - scan.getDouble("AMOUNT"));
        scans.remove(index);
    }

    /** Keeps the new status and whether a print was asked for; 0. */
    private static int statusUpdate(ErpStandIn erp, Map<String, String> p) throws JSONException {
        order(erp, p).put("STATUS", num(p, "status")).put("PRINT", "true".equals(p.get("print")));
        return 0;
    }
}
