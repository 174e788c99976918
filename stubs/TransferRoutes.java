package stubs;

import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.mainAmount;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.str;
import static stubs.ErpStandIn.unitOf;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for location transfer, packing and price information.
 * A location transfer takes items out of a source location: "locationTransfers" keeps
 * {LOCATIONCODE, ITEMREF, AMOUNT} in main units, and what a location can give is its
 * "locationStocks" less what was taken. A packet ("packets": BARCODE, LOGICALREF, PACKETTYPE,
 * ITEMS {BARCODE, AMOUNT in the barcode's unit, ITEMREF when chosen}) is filled by packing.
 * Prices are the "prices" rows of the item. Result codes: 0 done, 1 no such record or not enough
 * at the location, 5 the barcode needs an item selection, 11 amount needed, 77 not an item
 * barcode, 80 some packet barcodes failed.
 */
class TransferRoutes {

    static void add(ErpStandIn erp) {
        erp.route("locationtransfer/barcodecheck", p -> locationBarcode(erp, p, 1));
        erp.route("locationtransfer/barcodedelete", p -> locationBarcode(erp, p, -1));
        erp.route("locationtransfer/packetbarcodecheck", p -> locationPacket(erp, p, 1));
        erp.route("locationtransfer/packetbarcodedelete", p -> locationPacket(erp, p, -1));
        erp.route("packing/packetDetailFill", p -> {
            JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", str(p, "barcode"));
            if (packet == null)
                throw new IllegalArgumentException("Packet " + str(p, "barcode") + " not found");
            return new JSONArray().put(new JSONObject().put("LOGICALREF", packet.get("LOGICALREF"))
                    .put("BARCODE", packet.get("BARCODE")).put("PACKETTYPE", packet.opt("PACKETTYPE"))).put(packetRows(erp, packet));
        });
        erp.route("packing/barcodecheck", p -> packingBarcode(erp, p, 1));
        erp.route("packing/barcodedelete", p -> packingBarcode(erp, p, -1).get(0));
        erp.route("packing/emptypacket", p -> {
            JSONObject packet = find(erp.data().getJSONArray("packets"), "LOGICALREF", num(p, "packetref"));
            if (packet == null)
                return 1;
            packet.put("ITEMS", new JSONArray());
            return 0;
        });
        erp.route("order/itempriceinformation", p -> {
            Object item = erp.scannedItem(str(p, "BARCODE"), num(p, "SELECTEDITEMREF"), false);
            if (!(item instanceof JSONObject))
                return new JSONArray().put(item);
            JSONArray prices = new JSONArray();
            JSONArray rows = erp.data().getJSONArray("prices");
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONObject(i).getInt("ITEMREF") == ((JSONObject) item).getInt("LOGICALREF"))
                    prices.put(rows.getJSONObject(i));
            return new JSONArray().put(0).put(prices);
        });
    }

    /** The amount in main units: the one entered, else one of the barcode's unit; null when it must be asked. */
    static Double amount(JSONObject item, String barcode, Map<String, String> p) throws JSONException {
        if (str(p, "partialAmount") != null)
            return Double.parseDouble(str(p, "partialAmount")) * Double.parseDouble(str(p, "partialConvfact2"))
                    / Double.parseDouble(str(p, "partialConvfact1"));
        if (item.getJSONArray("UNITS").length() > 1)
            return null;
        return mainAmount(unitOf(item, barcode), 1);
    }

    static JSONArray units(JSONObject item) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray units = item.getJSONArray("UNITS");
        for (int i = 0; i < units.length(); i++)
            out.put(ErpStandIn.copy(units.getJSONObject(i)).put("DEFAULTUNIT", units.getJSONObject(i).getInt("MAINUNIT")));
        return out;
    }

    // ---- location transfer

    private static JSONArray transfers(ErpStandIn erp) throws JSONException {
        if (!erp.data().has("locationTransfers"))
            erp.data().put("locationTransfers", new JSONArray());
        return erp.data().getJSONArray("locationTransfers");
    }

    private static JSONObject transfer(ErpStandIn erp, String location, int itemRef) throws JSONException {
        JSONArray rows = transfers(erp);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("LOCATIONCODE").equals(location) && rows.getJSONObject(i).getInt("ITEMREF") == itemRef)
                return rows.getJSONObject(i);
        return null;
    }

    /** What the location can still give of the item: its stock less what was taken. */
    private static double available(ErpStandIn erp, JSONObject location, int itemRef) throws JSONException {
        JSONObject taken = transfer(erp, location.getString("CODE"), itemRef);
        return erp.stockAt(itemRef, location.getInt("LOGICALREF")) - (taken == null ? 0 : taken.getDouble("AMOUNT"));
    }

    /** Takes (sign 1) or gives back (sign -1) the main amount; 1 when the location or the transfer lacks it. */
    private static int move(ErpStandIn erp, JSONObject location, int itemRef, double amount, int sign) throws JSONException {
        JSONObject row = transfer(erp, location.getString("CODE"), itemRef);
        if (sign > 0 ? available(erp, location, itemRef) < amount : row == null || row.getDouble("AMOUNT") < amount)
            return 1;
        if (row == null)
            transfers(erp).put(row = new JSONObject().put("LOCATIONCODE", location.getString("CODE")).put("ITEMREF", itemRef).put("AMOUNT", 0));
        row.put("AMOUNT", row.getDouble("AMOUNT") + sign * amount);
        return 0;
    }

    /** The location's transfers with their item's code, name and unit. */
    private static JSONArray locationRows(ErpStandIn erp, String location) throws JSONException {
        JSONArray rows = transfers(erp);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("LOCATIONCODE").equals(location) && rows.getJSONObject(i).getDouble("AMOUNT") > 0)
                out.put(erp.enrich(ErpStandIn.copy(rows.getJSONObject(i))));
        return out;
    }

    /**
     * [{RESULT, BARCODE (the location), MAXAMOUNT}, rows | units | {ITEMREF, VARIANTREF}]. A
     * location barcode makes it the source location; an item barcode is taken from it (or given back).
     */
    private static JSONArray locationBarcode(ErpStandIn erp, Map<String, String> p, int sign) throws JSONException {
        JSONArray locations = erp.data().getJSONArray("locations");
        JSONObject location = find(locations, "CODE", str(p, "barcode"));
        JSONObject head = new JSONObject().put("RESULT", 0);
        if (location != null)
            return new JSONArray().put(head.put("BARCODE", location.get("CODE"))).put(locationRows(erp, location.getString("CODE")));
        location = find(locations, "CODE", str(p, "locationCode"));
        if (location == null)
            return new JSONArray().put(head.put("RESULT", 1));
        head.put("BARCODE", location.get("CODE"));
        Object item = erp.scannedItem(str(p, "barcode"), num(p, "selectedItemref"), false);
        if (!(item instanceof JSONObject))
            return new JSONArray().put(head.put("RESULT", item));
        int itemRef = ((JSONObject) item).getInt("LOGICALREF");
        Double amount = amount((JSONObject) item, str(p, "barcode"), p);
        if (amount == null) {
            JSONObject taken = transfer(erp, location.getString("CODE"), itemRef);
            head.put("MAXAMOUNT", sign > 0 ? available(erp, location, itemRef) : taken == null ? 0 : taken.getDouble("AMOUNT"));
            return new JSONArray().put(head.put("RESULT", 11)).put(units((JSONObject) item));
        }
        head.put("RESULT", move(erp, location, itemRef, amount, sign));
        return new JSONArray().put(head).put(locationRows(erp, location.getString("CODE")));
    }

    /** [0, rows] when every barcode of the packet is moved, else [80, [{BARCODE, RESULT}]] and nothing moves. */
    private static JSONArray locationPacket(ErpStandIn erp, Map<String, String> p, int sign) throws JSONException {
        JSONObject location = find(erp.data().getJSONArray("locations"), "CODE", str(p, "locationCode"));
        JSONObject packet = find(erp.data().getJSONArray("packets"), "BARCODE", str(p, "barcode"));
        if (location == null || packet == null)
            return new JSONArray().put(1);
        JSONArray failed = new JSONArray();
        JSONArray lines = packet.getJSONArray("ITEMS");
        String saved = transfers(erp).toString();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            Object item = erp.scannedItem(line.getString("BARCODE"), line.optInt("ITEMREF"), false);
            int result = item instanceof JSONObject ? move(erp, location, ((JSONObject) item).getInt("LOGICALREF"),
                    mainAmount(unitOf((JSONObject) item, line.getString("BARCODE")), line.getDouble("AMOUNT")), sign) : (Integer) item;
            if (result != 0)
                failed.put(new JSONObject().put("BARCODE", line.getString("BARCODE")).put("RESULT", result));
        }
        if (failed.length() == 0)
            return new JSONArray().put(0).put(locationRows(erp, location.getString("CODE")));
        erp.data().put("locationTransfers", new JSONArray(saved));
        return new JSONArray().put(80).put(failed);
    }

    // ---- packing

    private static JSONArray packetRows(ErpStandIn erp, JSONObject packet) throws JSONException {
        JSONArray lines = packet.getJSONArray("ITEMS");
        JSONArray out = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject row = ErpStandIn.copy(lines.getJSONObject(i));
            if (!row.has("ITEMREF"))
                row.put("ITEMREF", erp.itemByBarcode(row.getString("BARCODE")).get("LOGICALREF"));
            out.put(erp.enrich(row));
        }
        return out;
    }

    /** Adds the barcode to the packet (sign 1) or takes one of it out (sign -1): [code] or [11, {...}, [units]]. */
    private static JSONArray packingBarcode(ErpStandIn erp, Map<String, String> p, int sign) throws JSONException {
        JSONObject packet = find(erp.data().getJSONArray("packets"), "LOGICALREF", num(p, "packetref"));
        String barcode = str(p, "barcode");
        Object item = packet == null ? 1 : erp.scannedItem(barcode, num(p, "selectedItemref"), false);
        if (!(item instanceof JSONObject))
            return new JSONArray().put(item);
        JSONObject it = (JSONObject) item;
        JSONObject line = null;
        JSONArray lines = packet.getJSONArray("ITEMS");
        for (int i = 0; i < lines.length(); i++)
            if (lines.getJSONObject(i).getString("BARCODE").equals(barcode)
                    && lines.getJSONObject(i).optInt("ITEMREF", it.getInt("LOGICALREF")) == it.getInt("LOGICALREF"))
                line = lines.getJSONObject(i);
        Double amount = sign > 0 ? amount(it, barcode, p) : Double.valueOf(1);
        if (amount == null)
            return new JSONArray().put(11).put(new JSONObject().put("BARCODEKIND", 3).put("BARCODETYPE", 1).put("CHECKTYPE", 2)
                    .put("AMOUNTISONE", false).put("BARCODE", barcode).put("ITEMCODE", it.get("CODE")).put("ITEMNAME", it.get("NAME")))
                    .put(units(it));
        if (sign > 0 && str(p, "partialAmount") != null)
            amount = amount / mainAmount(unitOf(it, barcode), 1);
        if (sign < 0 && (line == null || line.getDouble("AMOUNT") < amount))
            return new JSONArray().put(1);
        if (line == null)
            lines.put(line = new JSONObject().put("BARCODE", barcode).put("ITEMREF", it.get("LOGICALREF")).put("AMOUNT", 0));
        line.put("AMOUNT", line.getDouble("AMOUNT") + sign * amount);
        if (line.getDouble("AMOUNT") <= 0)
            lines.remove(indexOf(lines, line));
        return new JSONArray().put(0);
    }

    private static int indexOf(JSONArray rows, JSONObject row) throws JSONException {
        for (int i = 0; i < rows.length(); i++)
            if (rows.get(i) == row)
                return i;
        return -1;
    }
}
