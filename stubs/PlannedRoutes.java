package stubs;

import static stubs.ErpStandIn.amountNeeded;
import static stubs.ErpStandIn.codes;
import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.labelNeeded;
import static stubs.ErpStandIn.mainAmount;
import static stubs.ErpStandIn.mainUnit;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.packetDelete;
import static stubs.ErpStandIn.postedLine;
import static stubs.ErpStandIn.scans;
import static stubs.ErpStandIn.str;
import static stubs.ErpStandIn.takeBack;
import static stubs.ErpStandIn.unitOf;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for the planned production module. A planned order is found by its
 * PPRODORDFICHEREF; its LINES (PPRODLINEREF, ITEMREF, AMOUNT, STLAMOUNT) keep what is read, in
 * main units, and its SCANS keep each accepted barcode so that a delete can take it back.
 * Result codes: 0 done, 1 no such record, 11 amount needed, 15 more than the line's amount,
 * 70 unknown packet, 77 not an item barcode, 80 some packet barcodes failed.
 */
class PlannedRoutes {

    static void add(ErpStandIn erp) {
        for (String kind : new String[]{"production", "consume", "depottransfer", "wastage"}) {
            erp.route("plannedproductionorder/" + kind + "barcodecheck", p -> barcodeCheck(erp, p));
            erp.route("plannedproductionorder/" + kind + "packetbarcodecheck", p -> packetCheck(erp, p));
        }
        erp.route("plannedproductionorder/productioncustomerbarcodecheck", p -> labelCheck(erp, p));
        erp.route("plannedproductionorder/itemcheck", p -> codes(itemCheck(erp, p)));
        erp.route("plannedproductionorder/itemcheckcancel", p -> codes(itemCheckCancel(erp, p)));
        erp.route("plannedproductionorder/addpprodline", p -> codes(addLine(erp, p)));
        erp.route("plannedproductionorder/deletepprodline", p -> codes(deleteLine(erp, p)));
        erp.route("plannedproductionorder/wastagecreate", p -> wastageCreate(erp, p));
        erp.route("plannedproductionorder/statusupdate", p -> {
            plannedOrder(erp, p).put("STATUS", num(p, "status"));
            return 0;
        });
        erp.route("order/barcodedelete", p -> barcodeDelete(erp, p));
        erp.route("order/packetbarcodedelete", p -> packetDelete(Collections.singletonList(plannedOrder(erp, p)), str(p, "barcode"), true));
    }

    /** The order the request names: pprodordficheref, else orderficheref or stficheref. */
    private static JSONObject plannedOrder(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = erp.order(p, "pprodordficheref", "orderficheref", "stficheref");
        if (order == null)
            throw new IllegalArgumentException("no order given");
        return order;
    }

    /** Adds the amount to the line and keeps the scan; 15 when it passes the line's amount. */
    private static int book(JSONObject order, JSONObject line, JSONObject scan, boolean checkAmount) throws JSONException {
        double read = line.optDouble("STLAMOUNT", 0) + scan.getDouble("AMOUNT");
        if (checkAmount && read > line.getDouble("AMOUNT"))
            return 15;
        line.put("STLAMOUNT", read);
        scans(order).put(scan.put("PPRODLINEREF", line.getInt("PPRODLINEREF")));
        return 0;
    }

    private static JSONObject lineOf(JSONObject order, String key, Object value) throws JSONException {
        return find(order.getJSONArray("LINES"), key, value);
    }

    /** [code] or [11, item, units, locations?] for one item barcode. */
    private static JSONArray barcodeCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = plannedOrder(erp, p);
        String barcode = str(p, "barcode");
        JSONObject item = erp.itemByBarcode(barcode);
        if (item == null)
            return codes(77);
        JSONObject line = lineOf(order, "ITEMREF", item.get("LOGICALREF"));
        if (line == null)
            return codes(1);
        JSONObject unit = unitOf(item, barcode);
        String amount = str(p, "partialAmount");
        if (amount == null) {
            // A partial read, or an item tracked by lot or serial, asks for the amount first; a location
            // read also offers the order's warehouse locations.
            if ("true".equals(p.get("isPartial")) || item.optInt("TRACKTYPE") != 0) {
                JSONArray reply = amountNeeded(line, item, barcode, unit, null);
                return "true".equals(p.get("isLocation")) ? reply.put(erp.warehouseLocations(order, item, false)) : reply;
            }
            amount = "1";
        } else
            unit = find(item.getJSONArray("UNITS"), "LOGICALREF", num(p, "partialUomref"));
        JSONObject scan = new JSONObject().put("BARCODE", barcode).put("ITEMREF", item.get("LOGICALREF"))
                .put("AMOUNT", mainAmount(unit, Double.parseDouble(amount))).put("UOMREF", unit.get("LOGICALREF"))
                .put("SPECODE", str(p, "eanSpecode")).put("LOCATIONCODE", str(p, "locationcode"))
                .put("PACKETBARCODE", str(p, "packetBarcode"));
        return codes(book(order, line, scan, false));
    }

    /** A label read against one line: first the label values are asked for, then they are booked. */
    private static JSONArray labelCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = plannedOrder(erp, p);
        String barcode = str(p, "barcode");
        JSONObject item = erp.itemByBarcode(barcode);
        JSONObject line = lineOf(order, "PPRODLINEREF", num(p, "pprodlineref"));
        if (item == null)
            return codes(77);
        if (line == null || line.getInt("ITEMREF") != item.getInt("LOGICALREF"))
            return codes(1);
        if (str(p, "labelamount") == null)
            return labelNeeded(item, line, barcode);
        JSONObject scan = new JSONObject().put("BARCODE", barcode).put("ITEMREF", item.get("LOGICALREF"))
                .put("AMOUNT", Double.parseDouble(str(p, "labelamount"))).put("UOMREF", mainUnit(item).get("LOGICALREF"))
                .put("SPECODE", str(p, "specode")).put("EXPIRATIONDATE", str(p, "expirationDate"));
        return codes(book(order, line, scan, false));
    }

    /** [0] when every item of the packet is booked, else [80, [{BARCODE, RESULT}]] for those that are not. */
    private static JSONArray packetCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = plannedOrder(erp, p);
        JSONObject packet = find(erp.data().optJSONArray("packets") == null ? new JSONArray() : erp.data().getJSONArray("packets"),
                "BARCODE", str(p, "barcode"));
        return ErpStandIn.packetCheck(packet, (barcode, amount) -> {
            JSONObject item = erp.itemByBarcode(barcode);
            JSONObject line = item == null ? null : lineOf(order, "ITEMREF", item.get("LOGICALREF"));
            if (line == null)
                return item == null ? 77 : 1;
            JSONObject unit = unitOf(item, barcode);
            return book(order, line, new JSONObject().put("BARCODE", barcode).put("ITEMREF", item.get("LOGICALREF"))
                    .put("AMOUNT", mainAmount(unit, amount)).put("UOMREF", unit.get("LOGICALREF")).put("PACKET", packet.get("BARCODE")), false);
        });
    }

    /** An amount entered for a line; when the canExceedAmountParam parameter is 0 it may not pass the line's amount. */
    private static int itemCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = plannedOrder(erp, p);
        JSONObject line = lineOf(order, "PPRODLINEREF", num(p, "pprodlineref"));
        if (line == null)
            return 1;
        String exceed = erp.data().getJSONObject("parameters").optString(p.get("canExceedAmountParam"), "1");
        JSONObject scan = new JSONObject().put("ITEMREF", line.get("ITEMREF")).put("AMOUNT", Double.parseDouble(str(p, "amount")));
        return book(order, line, scan, "0".equals(exceed));
    }

    /** Takes back everything read for the line. */
    private static int itemCheckCancel(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = plannedOrder(erp, p);
        JSONObject line = lineOf(order, "PPRODLINEREF", num(p, "pprodlineref"));
        if (line == null)
            return 1;
        line.put("STLAMOUNT", 0);
        JSONArray scans = scans(order);
        for (int i = scans.length() - 1; i >= 0; i--)
            if (scans.getJSONObject(i).getInt("PPRODLINEREF") == line.getInt("PPRODLINEREF"))
                scans.remove(i);
        return 0;
    }

    private static int addLine(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = plannedOrder(erp, p);
        if (erp.item(num(p, "itemref")) == null)
            return 1;
        JSONArray lines = order.getJSONArray("LINES");
        int ref = order.getInt("PPRODORDFICHEREF") * 100 + lines.length() + 1;
        lines.put(postedLine(p).put("PPRODLINEREF", ref));
        return 0;
    }

    private static int deleteLine(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONArray lines = plannedOrder(erp, p).getJSONArray("LINES");
        for (int i = 0; i < lines.length(); i++)
            if (lines.getJSONObject(i).getInt("PPRODLINEREF") == num(p, "pprodlineref")) {
                lines.remove(i);
                return 0;
            }
        return 1;
    }

    /** A new planned wastage order for the same product: {RESULT, PPRODORDFICHEREF, FICHENO}. */
    private static JSONObject wastageCreate(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject source = plannedOrder(erp, p);
        JSONArray orders = erp.data().getJSONArray("orders");
        int ref = 0;
        for (int i = 0; i < orders.length(); i++)
            ref = Math.max(ref, orders.getJSONObject(i).getInt("LOGICALREF"));
        ref++;
        String ficheNo = String.format("UEF-%04d", ref);
        orders.put(new JSONObject().put("LOGICALREF", ref).put("MODULEREF", 117).put("TRCODE", 11)
                .put("PPRODORDFICHEREF", 1000 + ref).put("FICHENO", ficheNo).put("ITEMREF", source.get("ITEMREF"))
                .put("PLNAMOUNT", 0).put("STATUS", 0).put("BRANCH", num(p, "branch")).put("SOURCEINDEX", num(p, "sourceindex"))
                .put("LINES", new JSONArray()));
        return new JSONObject().put("RESULT", 0).put("PPRODORDFICHEREF", 1000 + ref).put("FICHENO", ficheNo);
    }

    /** Takes back the last read of the barcode: 0, or 1 when it was not read on this order. */
    private static int barcodeDelete(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = plannedOrder(erp, p);
        JSONArray scans = scans(order);
        for (int i = scans.length() - 1; i >= 0; i--) {
            JSONObject scan = scans.getJSONObject(i);
            if (scan.optString("BARCODE").equals(str(p, "barcode"))) {
                takeBack(order, scans, i, true);
                return 0;
            }
        }
        return 1;
    }
}
