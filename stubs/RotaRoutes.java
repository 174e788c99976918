package stubs;

import static stubs.ErpStandIn.copy;
import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.mainUnit;
import static stubs.ErpStandIn.merge;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for the order rota, multi barcode and ERP transfer extension dialogs.
 * A rota is the picking route of a fiche (or of a bulk-sales group): for each open line, the
 * item's stock ("locationStocks") in the locations of the fiche's warehouse, taken location by
 * location until the open amount is covered, by location queue (QUEUENR) or, FEFO/FIFO, by the
 * stock's expiry date. "stockBarcodes" names the barcode a stock is read by: a lot (FEFOFIFODATE,
 * RESERVEDFOR an order) or a packet (PACKET); other stock is read by the item's barcode. A rota
 * block reserves a location for one fiche and terminal ("rotaBlocks"); other fiches' rotas leave
 * it out. ERP transfer extension fields are "erpTransferFields", the lists their spinners query
 * "erpTransferQueries", and the values the app sets go to "erpTransferValues".
 */
class RotaRoutes {

    static void add(ErpStandIn erp) {
        JSONObject data = erp.data();
        erp.route("order/locationinfo", p -> locationInfo(data, str(p, "barcode")));
        erp.route("order/orderrotafefofifofill", p -> rota(erp, fiche(erp, num(p, "stficheref")), "order",
                "true".equals(p.get("isFefoFifo")), !"false".equals(p.get("sort")), "all", num(p, "orderlineref")));
        erp.route("order/orderrotabulksalesfefofifofill", p -> rota(erp, erp.group(p), "order", true, true, "all", 0));
        erp.route("order/orderrotareservedbarcodesfill", p -> rota(erp, fiche(erp, num(p, "stficheref")), "order", true, true, "reserved", 0));
        erp.route("order/orderrotabulksalesreservedbarcodesfill", p -> rota(erp, erp.group(p), "order", true, true, "reserved", 0));
        erp.route("order/orderrotapacketbarcodesfill", p -> rota(erp, fiche(erp, num(p, "stficheref")), "order",
                false, !"false".equals(p.get("sort")), "packet", 0));
        erp.route("order/orderrotasalespickingfill", p -> rota(erp, fiche(erp, num(p, "salespickingref")), "salespicking", false, true, "all", 0));
        erp.route("order/rotablock", p -> block(data, "order:" + num(p, "stficheref"), num(p, "locationref"), num(p, "terminalref")));
        erp.route("order/rotaunblock", p -> unblock(data, "order:" + num(p, "stficheref"), num(p, "terminalref")));
        erp.route("salespicking/rotablock", p -> block(data, "salespicking:" + num(p, "salespickingref"), num(p, "locationref"), num(p, "terminalref")));
        erp.route("salespicking/rotaunblock", p -> unblock(data, "salespicking:" + num(p, "salespickingref"), num(p, "terminalref")));
        erp.route("order/barcodefind", p -> barcodeFind(erp, str(p, "barcode")));
        erp.route("order/erptransferextensionfieldadapterdesigndetail", p -> erpFields(data, num(p, "terminalModuleref"), num(p, "fieldType")));
        erp.route("order/geterptransferextensionfieldqueryresult", p -> data.getJSONObject("erpTransferQueries").getJSONArray(Integer.toString(num(p, "queryref"))));
        erp.route("order/seterptransferextensionvalue", p -> setErpValue(data, p));
    }

    /** [{LOGICALREF, CODE, BARCODE, QUEUENR}] of the location whose barcode (or code) was read. */
    private static JSONArray locationInfo(JSONObject data, String barcode) throws JSONException {
        JSONArray locations = data.getJSONArray("locations");
        JSONArray out = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            String locationBarcode = location.optString("BARCODE", location.getString("CODE"));
            if (locationBarcode.equals(barcode))
                out.put(new JSONObject().put("LOGICALREF", location.get("LOGICALREF")).put("CODE", location.get("CODE"))
                        .put("BARCODE", locationBarcode).put("QUEUENR", location.opt("QUEUENR")));
        }
        return out;
    }

    /** The order whose stock fiche (STFICHEREF, else LOGICALREF) is ref, as a list. */
    private static List<JSONObject> fiche(ErpStandIn erp, int ref) throws JSONException {
        return Collections.singletonList(erp.fiche(ref));
    }

    /**
     * The rota rows of the orders' open lines (only orderLineRef's when it is given): a line row
     * with the stock's location, barcode and amount (LOCAMOUNT what is there, AMOUNT what is taken).
     * stock is "all", "reserved" (the order's reserved lots) or "packet"; sort puts the rows in
     * location queue order.
     */
    private static JSONArray rota(ErpStandIn erp, List<JSONObject> orders, String kind, boolean fefo, boolean sort, String stock,
                                  int orderLineRef) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject order : orders) {
            int ficheRef = order.optInt("STFICHEREF", order.getInt("LOGICALREF"));
            JSONArray lines = erp.lines(order, null);
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                if (orderLineRef > 0 && line.optInt("ORDERLINEREF") != orderLineRef)
                    continue;
                double open = line.optDouble("AMOUNT", 0) - line.optDouble("STLAMOUNT", 0);
                for (JSONObject source : sources(erp.data(), order, line.getInt("ITEMREF"),
                        kind + ":" + (kind.equals("salespicking") ? order.getInt("LOGICALREF") : ficheRef), fefo, stock)) {
                    if (open <= 0)
                        break;
                    double taken = Math.min(open, source.getDouble("LOCAMOUNT"));
                    open -= taken;
                    rows.add(merge(copy(line), source).put("STFICHEREF", ficheRef).put("AMOUNT", taken));
                }
            }
        }
        if (sort)
            rows.sort(Comparator.comparingInt(row -> row.optInt("QUEUENR")));
        return new JSONArray(rows);
    }

    /** The item's stocks in the order's warehouse that the fiche may take, in the order they are taken. */
    private static List<JSONObject> sources(JSONObject data, JSONObject order, int itemRef, String fiche, boolean fefo, String stock)
            throws JSONException {
        JSONArray stocks = data.getJSONArray("locationStocks");
        JSONObject item = find(data.getJSONArray("items"), "LOGICALREF", itemRef);
        JSONObject unit = mainUnit(item);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < stocks.length(); i++) {
            JSONObject row = stocks.getJSONObject(i);
            JSONObject location = find(data.getJSONArray("locations"), "LOGICALREF", row.get("LOCATIONREF"));
            String holder = blockedBy(data, location.getInt("LOGICALREF"));
            JSONObject label = null;
            JSONArray labels = data.getJSONArray("stockBarcodes");
            for (int j = 0; j < labels.length(); j++)
                if (labels.getJSONObject(j).getInt("ITEMREF") == itemRef && labels.getJSONObject(j).get("LOCATIONREF").equals(row.get("LOCATIONREF")))
                    label = labels.getJSONObject(j);
            int reservedFor = label == null ? 0 : label.optInt("RESERVEDFOR");
            boolean packet = label != null && label.optBoolean("PACKET");
            if (row.getInt("ITEMREF") != itemRef || location.optInt("SOURCEINDEX") != order.optInt("SOURCEINDEX")
                    || (holder != null && !holder.equals(fiche)) || (reservedFor != 0 && reservedFor != order.getInt("LOGICALREF"))
                    || (stock.equals("reserved") && reservedFor == 0) || (stock.equals("packet") && !packet))
                continue;
            out.add(new JSONObject().put("LOCATIONREF", location.get("LOGICALREF")).put("LOCATIONCODE", location.get("CODE"))
                    .put("QUEUENR", location.opt("QUEUENR")).put("ISBLOCKED", holder != null)
                    .put("BARCODE", label != null ? label.getString("BARCODE") : item.getJSONArray("BARCODES").getJSONObject(0).getString("BARCODE"))
                    .put("FEFOFIFODATE", label == null ? null : label.opt("FEFOFIFODATE")).put("LOCAMOUNT", row.getDouble("AMOUNT"))
                    .put("UOMREF", unit.get("LOGICALREF")).put("CONVFACT1", unit.get("CONVFACT1")).put("CONVFACT2", unit.get("CONVFACT2")));
        }
        out.sort(fefo ? Comparator.comparing(source -> source.optString("FEFOFIFODATE", "9999"))
                : Comparator.comparingInt(source -> source.optInt("QUEUENR")));
        return out;
    }

    /** The fiche ("order:ref", "salespicking:ref") that holds the location blocked, or null. */
    private static String blockedBy(JSONObject data, int locationRef) throws JSONException {
        JSONObject block = find(blocks(data), "LOCATIONREF", locationRef);
        return block == null ? null : block.getString("FICHE");
    }

    private static JSONArray blocks(JSONObject data) throws JSONException {
        if (!data.has("rotaBlocks"))
            data.put("rotaBlocks", new JSONArray());
        return data.getJSONArray("rotaBlocks");
    }

    /** Blocks the location for the fiche and terminal; answers how many the fiche holds. */
    private static int block(JSONObject data, String fiche, int locationRef, int terminalRef) throws JSONException {
        String holder = blockedBy(data, locationRef);
        if (holder != null && !holder.equals(fiche))
            throw new IllegalStateException("location is blocked for " + holder);
        if (holder == null)
            blocks(data).put(new JSONObject().put("FICHE", fiche).put("LOCATIONREF", locationRef).put("TERMINALREF", terminalRef));
        int held = 0;
        for (int i = 0; i < blocks(data).length(); i++)
            if (blocks(data).getJSONObject(i).getString("FICHE").equals(fiche))
                held++;
        return held;
    }

    /** Drops the blocks the terminal holds for the fiche; answers how many were dropped. */
    private static int unblock(JSONObject data, String fiche, int terminalRef) throws JSONException {
        JSONArray blocks = blocks(data);
        int dropped = 0;
        for (int i = blocks.length() - 1; i >= 0; i--) {
            if (blocks.getJSONObject(i).getString("FICHE").equals(fiche) && blocks.getJSONObject(i).getInt("TERMINALREF") == terminalRef) {
                blocks.remove(i);
                dropped++;
            }
        }
        return dropped;
    }

    /** [{RESULT, BARCODEKIND, BARCODETYPE, BARCODEREF, SLREF, UNITBARCODEREF, ITEMREF, VARIANTREF}]; RESULT 1 when unknown. */
    private static JSONArray barcodeFind(ErpStandIn erp, String barcode) throws JSONException {
        JSONArray labels = erp.data().getJSONArray("stockBarcodes");
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.getJSONObject(i);
            if (label.getString("BARCODE").equals(barcode) && !label.optBoolean("PACKET"))
                return new JSONArray().put(new JSONObject().put("RESULT", 0).put("BARCODEKIND", 1).put("BARCODETYPE", 0)
                        .put("BARCODEREF", i + 1).put("SLREF", i + 1).put("ITEMREF", label.get("ITEMREF")).put("VARIANTREF", 0));
        }
        JSONObject item = erp.itemByBarcode(barcode);
        if (item == null)
            return new JSONArray().put(new JSONObject().put("RESULT", 1));
        return new JSONArray().put(new JSONObject().put("RESULT", 0).put("BARCODEKIND", 3).put("BARCODETYPE", 1)
                .put("UNITBARCODEREF", find(item.getJSONArray("BARCODES"), "BARCODE", barcode).get("UOMREF"))
                .put("ITEMREF", item.get("LOGICALREF")).put("VARIANTREF", 0));
    }

    /** The design of the module's extension fields of the type: per field a label and its input, in a row of its own. */
    private static JSONArray erpFields(JSONObject data, int moduleRef, int fieldType) throws JSONException {
        JSONArray fields = data.getJSONArray("erpTransferFields");
        JSONArray out = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.getInt("TERMINALMODULEREF") != moduleRef || field.getInt("FIELDTYPE") != fieldType)
                continue;
            JSONObject defaults = data.getJSONObject("columnDefaults");
            out.put(merge(copy(defaults), new JSONObject().put("LOGICALREF", out.length() + 1).put("ISFIELD", false)
                    .put("NAME", field.get("NAME")).put("WEIGHT", 40).put("FIELDGROUPINDEX", i)));
            out.put(merge(merge(copy(defaults), field), new JSONObject().put("LOGICALREF", out.length() + 1).put("COLUMNINDEX", 1)
                    .put("WEIGHT", 60).put("FIELDGROUPINDEX", i)));
        }
        return out;
    }

    /** Keeps the value of the field for the fiche (and line); 0, or 107 when the field is unknown. */
    private static int setErpValue(JSONObject data, Map<String, String> p) throws JSONException {
        if (find(data.getJSONArray("erpTransferFields"), "ERPTRANSFEREXTENSIONFIELDREF", num(p, "fieldref")) == null)
            return 107;
        if (!data.has("erpTransferValues"))
            data.put("erpTransferValues", new JSONArray());
        JSONArray values = data.getJSONArray("erpTransferValues");
        Object lineRef = str(p, "stlineref") == null ? JSONObject.NULL : num(p, "stlineref");
        for (int i = values.length() - 1; i >= 0; i--) {
            JSONObject value = values.getJSONObject(i);
            if (value.getInt("STFICHEREF") == num(p, "stficheref") && value.get("STLINEREF").equals(lineRef) && value.getInt("FIELDREF") == num(p, "fieldref"))
                values.remove(i);
        }
        values.put(new JSONObject().put("STFICHEREF", num(p, "stficheref")).put("STLINEREF", lineRef).put("FIELDREF", num(p, "fieldref"))
                .put("VALUE", str(p, "value") == null ? JSONObject.NULL : str(p, "value")).put("TERMINALREF", num(p, "terminalref")));
        return 0;
    }
}
