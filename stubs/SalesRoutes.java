package stubs;

import static stubs.ErpStandIn.amountNeeded;
import static stubs.ErpStandIn.barcodeDelete;
import static stubs.ErpStandIn.book;
import static stubs.ErpStandIn.codes;
import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.mainAmount;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.open;
import static stubs.ErpStandIn.packetDelete;
import static stubs.ErpStandIn.readAmount;
import static stubs.ErpStandIn.str;
import static stubs.ErpStandIn.unitOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
        // A delete takes back the last read of the barcode in the packetBarcode given, if any.
        for (String module : new String[]{"bulksalesorder", "shippingorderfromescrow", "presalepackingorder"})
            erp.route(module + "/barcodedelete", p -> barcodeDelete(orders(erp, p), str(p, "barcode"), str(p, "packetBarcode")));
        erp.route("bulksalesorder/packetbarcodedelete", p -> packetDelete(orders(erp, p), str(p, "barcode"), false));
        erp.route("shippingorderfromescrow/packetbarcodedelete", p -> packetDelete(orders(erp, p), str(p, "barcode"), false));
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
        erp.route("orderpicking/barcodecheck", p -> erp.pickingCheck(erp.order(num(p, "orficheref")), p));
        // A packing read needs one of the sales packets.
        erp.route("salespacking/barcodecheck", p -> find(erp.data().getJSONArray("salesPackets"), "BARCODE", str(p, "packetBarcode")) == null
                ? codes(70) : check(erp, p));
    }

    /** The order of orderficheref, orficheref or salespickingref, else the group's orders, else the stficheref's order. */
    private static List<JSONObject> orders(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject named = erp.order(p, "orderficheref", "orficheref", "salespickingref");
        if (named != null)
            return Collections.singletonList(named);
        List<JSONObject> out = str(p, "groupCode") != null ? erp.group(p) : new ArrayList<>();
        JSONArray all = erp.data().getJSONArray("orders");
        if (str(p, "groupCode") == null && num(p, "stficheref") != 0)
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).optInt("STFICHEREF") == num(p, "stficheref"))
                    out.add(all.getJSONObject(i));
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

    /** [code] or [11, item, units] for one item barcode; a read with partialAmount is booked in its unit, else one piece. */
    private static JSONArray check(ErpStandIn erp, Map<String, String> p) throws JSONException {
        String barcode = str(p, "barcode");
        Object found = erp.scannedItem(barcode, num(p, "selectedItemref"), true);
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        JSONObject[] at = line(orders(erp, p), p, item.get("LOGICALREF"));
        if (at == null)
            return codes(1);
        JSONObject unit = unitOf(item, barcode);
        String location = str(p, "locationcode") != null ? str(p, "locationcode") : str(p, "locationCode");
        // 41: the order warehouse's locations with the item's stock in each are offered too.
        if (location == null && item.optBoolean("LOCATIONTRACKING"))
            return amountNeeded(at[1], item, barcode, unit, open(at[1])).put(0, 41).put(erp.warehouseLocations(at[0], item, true));
        // A partial read, or an item tracked by lot or serial, asks for the amount first.
        Double amount = readAmount(p, item, unit, "true".equalsIgnoreCase(p.get("isPartial")));
        if (amount == null)
            return amountNeeded(at[1], item, barcode, unit, open(at[1]));
        book(at[0], at[1], barcode, amount, str(p, "packetBarcode"), location);
        return codes(0);
    }

    /** [0] when every item of the packet is booked, else [80, [{BARCODE, RESULT}]]; 70 for an unknown packet. */
    private static JSONArray packetCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", str(p, "barcode"));
        if (packet == null)
            return codes(70);
        List<JSONObject> orders = orders(erp, p);
        return ErpStandIn.packetCheck(packet, (barcode, amount) -> {
            JSONObject item = erp.itemByBarcode(barcode);
            JSONObject[] at = item == null ? null : line(orders, p, item.get("LOGICALREF"));
            if (at == null)
                return item == null ? 77 : 1;
            book(at[0], at[1], barcode, mainAmount(unitOf(item, barcode), amount), packet.getString("BARCODE"), null);
            return 0;
        });
    }
}
