package stubs;

import static stubs.ErpStandIn.amountNeeded;
import static stubs.ErpStandIn.barcodeDelete;
import static stubs.ErpStandIn.book;
import static stubs.ErpStandIn.chosenLine;
import static stubs.ErpStandIn.codes;
import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.mainAmount;
import static stubs.ErpStandIn.newLine;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.open;
import static stubs.ErpStandIn.packetDelete;
import static stubs.ErpStandIn.readAmount;
import static stubs.ErpStandIn.scans;
import static stubs.ErpStandIn.str;
import static stubs.ErpStandIn.unitOf;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for the buying and general order details and the detail base
 * (app.order.base.OrderDetailBaseActivity). An order is found by orderficheref (orficheref for
 * picking), else by its STFICHEREF; its LINES (ORDERLINEREF, ITEMREF, AMOUNT, STLAMOUNT) keep
 * what is read, in main units, and its SCANS keep each accepted read (BARCODE, ORDERLINEREF,
 * AMOUNT, PACKET) so that a delete can take it back; an order made with New gets the line of an
 * item read into it. Result codes: 0 done, 1 the item is not on the order, 5 the barcode needs an
 * item selection, 11 amount needed, 70 unknown packet, 77 not an item barcode, 80 some packet
 * barcodes failed, 82 a price is needed, 113 the packet must be chosen.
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
        erp.route("orderpicking/buyingbarcodecheck", p -> erp.pickingCheck(order(erp, p), p));
        for (String route : new String[]{"wastageorder/packetbarcodecheck", "depottransferorder/packetbarcodecheck",
                "depottransfercontrol/packetbarcodecheck", "orderpicking/buyingpacketbarcodecheck"})
            erp.route(route, p -> packetCheck(erp, p));
        erp.route("depottransfercontrol/barcodedelete", p -> barcodeDelete(Collections.singletonList(order(erp, p)), str(p, "barcode"), null));
        erp.route("depottransfercontrol/packetbarcodedelete", p -> packetDelete(Collections.singletonList(order(erp, p)), str(p, "barcode"), false));
        erp.route("depottransfercontrol/statusupdate", p -> statusUpdate(erp, p));
        erp.route("order/statusupdate", p -> statusUpdate(erp, p));
        erp.route("order/transrefupdate", p -> {
            order(erp, p).put("TRANSREF", num(p, "transref"));
            return 0;
        });
    }

    /** The order the request names: orderficheref or orficheref, else the one with the stficheref. */
    static JSONObject order(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = erp.order(p, "orderficheref", "orficheref");
        if (order == null)
            order = find(erp.data().getJSONArray("orders"), "STFICHEREF", num(p, "stficheref"));
        if (order == null)
            throw new IllegalArgumentException("no order given");
        return order;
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

    /** CHK: [code] or [11, item, units, locations?] for one item barcode. */
    private static JSONArray barcodeCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        String barcode = str(p, "barcode");
        Object found = erp.scannedItem(barcode, num(p, "selectedItemref"), true);
        if (!(found instanceof JSONObject))
            return codes(found);
        JSONObject item = (JSONObject) found;
        // The sub list books on the chosen line, the others on the item's first line.
        JSONObject line = chosenLine(order, p, item);
        if (line == null)
            line = newLine(order, item);
        if (line == null)
            return codes(1);
        JSONObject unit = unitOf(item, barcode);
        // A partial read, or an item tracked by lot or serial, asks for the amount first.
        // (the depot transfer screens send the flag as "ispartial")
        Double amount = readAmount(p, item, unit, "true".equalsIgnoreCase(p.get("isPartial")) || "true".equalsIgnoreCase(p.get("ispartial")));
        if (amount == null) {
            JSONArray reply = amountNeeded(line, item, barcode, unit, open(line));
            // A location read also offers the order's warehouse locations.
            return "true".equalsIgnoreCase(p.get("isLocation")) ? reply.put(erp.warehouseLocations(order, item, false)) : reply;
        }
        book(order, line, barcode, amount, null, null);
        return codes(0);
    }

    /** PKT: [0] when every item of the packet is booked, else [80, [{BARCODE, RESULT}]]; 70 for an unknown packet. */
    private static JSONArray packetCheck(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject order = order(erp, p);
        JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", str(p, "barcode"));
        return ErpStandIn.packetCheck(packet, (barcode, amount) -> {
            JSONObject item = erp.itemByBarcode(barcode);
            JSONObject line = item == null ? null : find(order.getJSONArray("LINES"), "ITEMREF", item.get("LOGICALREF"));
            if (line == null)
                return item == null ? 77 : 1;
            book(order, line, barcode, mainAmount(unitOf(item, barcode), amount), packet.getString("BARCODE"), null);
            return 0;
        });
    }

    /** Keeps the new status and whether a print was asked for; 0. */
    private static int statusUpdate(ErpStandIn erp, Map<String, String> p) throws JSONException {
        order(erp, p).put("STATUS", num(p, "status")).put("PRINT", "true".equals(p.get("print")));
        return 0;
    }
}
