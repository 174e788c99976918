package stubs;

import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for the sales details: sales return, quick sales (salesorder), sales
 * control, sales picking, bulk sales and bulk sales control, shipping from escrow, presale
 * packing, order picking and sales packing. A route works on the order named by orderficheref,
 * orficheref or salespickingref, on all orders of the group (groupCode, branch, sourceindex), or
 * on the order with the stficheref. The orders' LINES keep what is read, in main units, and their
 * SCANS each accepted read (BARCODE, ORDERLINEREF, AMOUNT, PACKET, LOCATIONCODE) so that a delete
 * can take it back. Result codes: 0 done, 1 the item is not on the order, 5 the barcode needs an
 * item selection, 11 amount needed, 41 a location is needed (an item with LOCATIONTRACKING read
 * without one), 70 unknown packet, 77 not an item barcode, 80 some packet barcodes failed, 82 a
 * price is needed, 113 a presale packing read needs the packet it goes into.
 */
class SalesRoutes {

    static void add(ErpStandIn erp) {
        for (String module : new String[]{"salesreturnorder", "salesorder", "salescontrolorder", "salespicking", "bulksalesorder",
                "bulksalescontrolorder", "shippingorderfromescrow"})
            erp.route(module + "/barcodecheck", p -> check(erp, p));
        erp.route("presalepackingorder/barcodecheck", p -> str(p, "packetBarcode") == null ? codes(113) : check(erp, p));
        erp.route("salesreturnorder/subbarcodecheck", p -> check(erp, p));
        erp.route("salesorder/subbarcodecheck", p -> check(erp, p));
        for (String module : new String[]{"salesreturnorder", "salesorder", "salescontrolorder", "bulksalesorder",
                "bulksalescontrolorder", "shippingorderfromescrow", "orderpicking"})
            erp.route(module + "/packetbarcodecheck", p -> packetCheck(erp, p));
        erp.route("salesreturnorder/packetsubbarcodecheck", p -> packetCheck(erp, p));
        erp.route("salesorder/packetsubbarcodecheck", p -> packetCheck(erp, p));
        for (String module : new String[]{"bulksalesorder", "shippingorderfromescrow", "presalepackingorder"})
            erp.route(module + "/barcodedelete", p -> delete(erp, p));
        erp.route("bulksalesorder/packetbarcodedelete", p -> packetDelete(erp, p));
        erp.route("shippingorderfromescrow/packetbarcodedelete", p -> packetDelete(erp, p));
        for (String module : new String[]{"salescontrolorder", "salespicking", "bulksalesorder", "bulksalescontrolorder",
                "shippingorderfromescrow", "presalepackingorder"})
            erp.route(module + "/statusupdate", p -> {
                for (JSONObject order : orders(erp, p))
                    order.put("STATUS", num(p, "status")).put("PRINT", "true".equals(p.get("print")));
                return 0;
            });
        erp.route("bulksalescontrolorder/transrefupdate", p -> {
            for (JSONObject order : orders(erp, p))
                order.put("TRANSREF", num(p, "transref"));
            return 0;
        });
        erp.route("orderpicking/barcodecheck", p -> pickingCheck(erp, p));
        // A packing read needs one of the sales packets.
        erp.route("salespacking/barcodecheck", p -> find(erp.data().getJSONArray("salesPackets"), "BARCODE", str(p, "packetBarcode")) == null
                ? codes(70) : check(erp, p));
    }

    private static JSONArray codes(Object... values) {
        JSONArray out = new JSONArray();
        for (Object value : values)
            out.put(value);
        return out;
    }

    /** The order of orderficheref, orficheref or salespickingref, else the group's orders, else the stficheref's order. */
    private static List<JSONObject> orders(ErpStandIn erp, Map<String, String> p) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String key : new String[]{"orderficheref", "orficheref", "salespickingref"})
            if (num(p, key) != 0) {
                out.add(erp.order(num(p, key)));
                return out;
            }
        JSONArray all = erp.data().getJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            if (str(p, "groupCode") != null ? order.optString("GROUPCODE").equals(str(p, "groupCode"))
                    && order.optInt("BRANCH") == num(p, "branch") && order.optInt("SOURCEINDEX") == num(p, "sourceindex")
                    : num(p, "stficheref") != 0 && order.optInt("STFICHEREF") == num(p, "stficheref"))
                out.add(order);
        }
        if (out.isEmpty())
            throw new IllegalArgumentException("no order given");
        return out;
    }

    /** [order, line]: the chosen line (orderlineref or morderlineref) or the item's first line, when it holds the item; else null. */
    private static JSONObject[] line(List<JSONObject> orders, Map<String, String> p, Object itemRef) throws JSONException {
        int chosen = num(p, "orderlineref") != 0 ? num(p, "orderlineref") : num(p, "morderlineref");
        for (JSONObject order : orders) {
            JSONArray lines = order.getJSONArray("LINES");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                if ((chosen == 0 || line.getInt("ORDERLINEREF") == chosen) && String.valueOf(itemRef).equals(line.get("ITEMREF").toString()))
                    return new JSONObject[]{order, line};
            }
        }
        return null;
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

    private static JSONObject unitOf(JSONObject item, String barcode) throws JSONException {
        JSONObject code = find(item.getJSONArray("BARCODES"), "BARCODE", barcode);
        return code == null ? find(item.getJSONArray("UNITS"), "MAINUNIT", 1) : find(item.getJSONArray("UNITS"), "LOGICALREF", code.get("UOMREF"));
    }

    /** Adds the amount (main units) to the line and keeps the read. */
    private static void book(JSONObject order, JSONObject line, String barcode, double amount, String packet, String location) throws JSONException {
        line.put("STLAMOUNT", line.optDouble("STLAMOUNT", 0) + amount);
        scans(order).put(new JSONObject().put("BARCODE", barcode).put("ORDERLINEREF", line.get("ORDERLINEREF"))
                .put("AMOUNT", amount).put("PACKET", packet).put("LOCATIONCODE", location));
    }

    /** [code] or [11, item, units] for one item barcode; a read with partialAmount is booked in its unit, else one piece. */
    private static JSONArray check(ErpStandIn erp, Map<String, String> p) throws JSONException {
        String barcode = str(p, "barcode");
        Object found = item(erp, barcode, num(p, "selectedItemref"));
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        JSONObject[] at = line(orders(erp, p), p, item.get("LOGICALREF"));
        if (at == null)
            return codes(1);
        JSONObject unit = unitOf(item, barcode);
        String location = str(p, "locationcode") != null ? str(p, "locationcode") : str(p, "locationCode");
        if (location == null && item.optBoolean("LOCATIONTRACKING"))
            return locationNeeded(erp, at[0], item, amountNeeded(at[1], item, barcode, unit));
        String amount = str(p, "partialAmount");
        if (amount == null) {
            // A partial read, or an item tracked by lot or serial, asks for the amount first.
            if ("true".equalsIgnoreCase(p.get("isPartial")) || item.optInt("TRACKTYPE") != 0)
                return amountNeeded(at[1], item, barcode, unit);
            amount = "1";
        } else
            unit = find(item.getJSONArray("UNITS"), "LOGICALREF", num(p, "partialUomref"));
        book(at[0], at[1], barcode, Double.parseDouble(amount) * unit.getDouble("CONVFACT2") / unit.getDouble("CONVFACT1"),
                str(p, "packetBarcode"), location);
        return codes(0);
    }

    private static JSONArray amountNeeded(JSONObject line, JSONObject item, String barcode, JSONObject unit) throws JSONException {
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
        return codes(11, details, units);
    }

    /** [41, item, units, locations]: the order warehouse's locations with the item's stock in each. */
    private static JSONArray locationNeeded(ErpStandIn erp, JSONObject order, JSONObject item, JSONArray amountNeeded) throws JSONException {
        JSONArray locations = new JSONArray();
        JSONArray all = erp.data().getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.getJSONObject(i);
            double stock = 0;
            JSONArray stocks = erp.data().getJSONArray("locationStocks");
            for (int j = 0; j < stocks.length(); j++)
                if (stocks.getJSONObject(j).get("ITEMREF").equals(item.get("LOGICALREF")) && stocks.getJSONObject(j).get("LOCATIONREF").equals(location.get("LOGICALREF")))
                    stock += stocks.getJSONObject(j).getDouble("AMOUNT");
            if (location.optInt("SOURCEINDEX") == order.optInt("SOURCEINDEX"))
                locations.put(new JSONObject().put("LOGICALREF", location.get("LOGICALREF")).put("CODE", location.get("CODE"))
                        .put("BARCODE", location.get("CODE")).put("AMOUNT", stock));
        }
        return amountNeeded.put(0, 41).put(locations);
    }

    /** [0] when every item of the packet is booked, else [80, [{BARCODE, RESULT}]]; 70 for an unknown packet. */
    private static JSONArray packetCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", str(p, "barcode"));
        if (packet == null)
            return codes(70);
        List<JSONObject> orders = orders(erp, p);
        JSONArray failed = new JSONArray();
        JSONArray items = packet.getJSONArray("ITEMS");
        for (int i = 0; i < items.length(); i++) {
            String barcode = items.getJSONObject(i).getString("BARCODE");
            JSONObject item = erp.itemByBarcode(barcode);
            JSONObject[] at = item == null ? null : line(orders, p, item.get("LOGICALREF"));
            if (at == null) {
                failed.put(new JSONObject().put("BARCODE", barcode).put("RESULT", item == null ? 77 : 1));
                continue;
            }
            JSONObject unit = unitOf(item, barcode);
            book(at[0], at[1], barcode, items.getJSONObject(i).getDouble("AMOUNT") * unit.getDouble("CONVFACT2")
                    / unit.getDouble("CONVFACT1"), packet.getString("BARCODE"), null);
        }
        return failed.length() == 0 ? codes(0) : codes(80, failed);
    }

    /** Takes back the last read of the barcode (in the packetBarcode given, if any): 0, or 1 when there is none. */
    private static int delete(ErpStandIn erp, Map<String, String> p) throws JSONException {
        for (JSONObject order : orders(erp, p)) {
            JSONArray scans = scans(order);
            for (int i = scans.length() - 1; i >= 0; i--) {
                JSONObject scan = scans.getJSONObject(i);
                if (scan.getString("BARCODE").equals(str(p, "barcode")) && Objects.equals(scan.isNull("PACKET") ? null : scan.getString("PACKET"), str(p, "packetBarcode"))) {
                    takeBack(order, scans, i);
                    return 0;
                }
            }
        }
        return 1;
    }

    /** Takes back every read that came from the packet: [0], or [80, [{BARCODE, RESULT}]] for a packet not read. */
    private static JSONArray packetDelete(ErpStandIn erp, Map<String, String> p) throws JSONException {
        boolean found = false;
        for (JSONObject order : orders(erp, p)) {
            JSONArray scans = scans(order);
            for (int i = scans.length() - 1; i >= 0; i--)
                if (scans.getJSONObject(i).optString("PACKET").equals(str(p, "barcode"))) {
                    takeBack(order, scans, i);
                    found = true;
                }
        }
        return found ? codes(0) : codes(80, new JSONArray().put(new JSONObject().put("BARCODE", str(p, "barcode")).put("RESULT", 1)));
    }

    private static void takeBack(JSONObject order, JSONArray scans, int index) throws JSONException {
        JSONObject scan = scans.getJSONObject(index);
        JSONObject line = find(order.getJSONArray("LINES"), "ORDERLINEREF", scan.get("ORDERLINEREF"));
        line.put("STLAMOUNT", line.getDouble("STLAMOUNT") - scan.getDouble("AMOUNT"));
        scans.remove(index);
    }

    /** Order picking: the first read asks for a price (82); a priced read is booked, adding the item's line when missing. */
    private static JSONArray pickingCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = erp.order(num(p, "orficheref"));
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
        book(order, line, barcode, Double.parseDouble(str(p, "amount")) * unit.getDouble("CONVFACT2") / unit.getDouble("CONVFACT1"), null, null);
        return codes(0);
    }
}
