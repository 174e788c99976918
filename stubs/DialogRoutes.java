package stubs;

import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.mainUnit;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.str;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for the amount, item, location, packet, unit and price totals, error
 * and barcode detail dialogs. Stock per location is "locationStocks" ({ITEMREF, LOCATIONREF,
 * AMOUNT}); GS1-128 serial and lot numbers the app registers go to "gs1Numbers"; a fiche's
 * dispatch number is kept on the order as DISPATCHNO; an order line's price is its PRICE (per
 * main unit) in its CURCODE.
 */
class DialogRoutes {

    static void add(ErpStandIn erp) {
        JSONObject data = erp.data();
        erp.route("order/gtincheck", p -> gtinCheck(data, str(p, "gtin")));
        erp.route("order/gtininsert", p -> gtinInsert(data, p));
        erp.route("order/itemLocationInfo", p -> itemLocations(data, num(p, "itemref"), num(p, "variantref")));
        erp.route("countingorder/itemlocationsinfo", p -> countingLocations(erp, num(p, "stficheref"), num(p, "itemref")));
        erp.route("order/itemWarehouseInfo", p -> itemWarehouses(data, num(p, "itemref")));
        erp.route("order/itempagedlist", p -> itemPage(erp, p));
        erp.route("order/itemselection", p -> itemsOfBarcode(erp, str(p, "barcode")));
        erp.route("order/locationfill", p -> locations(data, num(p, "branch"), num(p, "sourceindex")));
        erp.route("order/unittotals", p -> unitTotals(erp, num(p, "stficheref")));
        erp.route("order/pricetotals", p -> priceTotals(erp, num(p, "stficheref")));
        erp.route("order/dispatchnoupdate", p -> dispatchNo(erp, num(p, "orderficheref"), str(p, "dispatchno")));
    }

    /** [{RESULT, ...item}] for the item whose barcode is the GTIN (leading zeros aside); RESULT 1 when none is. */
    private static JSONArray gtinCheck(JSONObject data, String gtin) throws JSONException {
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray barcodes = item.getJSONArray("BARCODES");
            for (int j = 0; j < barcodes.length(); j++) {
                if (gtin != null && stripZeros(barcodes.getJSONObject(j).getString("BARCODE")).equals(stripZeros(gtin))) {
                    JSONObject unit = find(item.getJSONArray("UNITS"), "LOGICALREF", barcodes.getJSONObject(j).get("UOMREF"));
                    return new JSONArray().put(itemRow(item, unit).put("RESULT", 0));
                }
            }
        }
        return new JSONArray().put(new JSONObject().put("RESULT", 1));
    }

    /** Keeps the serial or lot number with its item and amount; answers the barcode kind, 1 (serial/lot). */
    private static int gtinInsert(JSONObject data, Map<String, String> p) throws JSONException {
        if (!data.has("gs1Numbers"))
            data.put("gs1Numbers", new JSONArray());
        JSONArray numbers = data.getJSONArray("gs1Numbers");
        JSONObject row = new JSONObject().put("LOGICALREF", numbers.length() + 1);
        for (String name : new String[]{"serialnumber", "lotnumber", "itemref", "variantref", "amount", "uomref",
                "convfact1", "convfact2", "expirationdate", "productiondate"})
            row.put(name.toUpperCase(), str(p, name) == null ? JSONObject.NULL : str(p, name));
        numbers.put(row);
        return 1;
    }

    /** [{LOCATIONREF, CODE, ISBLOCKED, AMOUNT, UNITCODE}]: where the item is in stock. */
    private static JSONArray itemLocations(JSONObject data, int itemRef, int variantRef) throws JSONException {
        JSONArray stocks = data.getJSONArray("locationStocks");
        JSONObject item = find(data.getJSONArray("items"), "LOGICALREF", itemRef);
        JSONArray out = new JSONArray();
        for (int i = 0; i < stocks.length(); i++) {
            JSONObject stock = stocks.getJSONObject(i);
            if (stock.getInt("ITEMREF") != itemRef || stock.optInt("VARIANTREF") != variantRef)
                continue;
            JSONObject location = find(data.getJSONArray("locations"), "LOGICALREF", stock.get("LOCATIONREF"));
            out.put(new JSONObject().put("LOCATIONREF", location.get("LOGICALREF")).put("CODE", location.get("CODE"))
                    .put("ISBLOCKED", location.optBoolean("ISBLOCKED")).put("AMOUNT", stock.get("AMOUNT"))
                    .put("UNITCODE", mainUnit(item).get("CODE")));
        }
        return out;
    }

    /** [{LOCATIONREF, LOCATIONCODE, ITEMCODE, ITEMNAME}]: the item's locations in the counting fiche's warehouse. */
    private static JSONArray countingLocations(ErpStandIn erp, int stficheRef, int itemRef) throws JSONException {
        JSONObject data = erp.data();
        int warehouse = erp.fiche(stficheRef).optInt("SOURCEINDEX");
        JSONObject item = find(data.getJSONArray("items"), "LOGICALREF", itemRef);
        JSONArray rows = itemLocations(data, itemRef, 0);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (find(data.getJSONArray("locations"), "LOGICALREF", row.get("LOCATIONREF")).getInt("SOURCEINDEX") == warehouse)
                out.put(new JSONObject().put("LOCATIONREF", row.get("LOCATIONREF")).put("LOCATIONCODE", row.get("CODE"))
                        .put("ITEMCODE", item.get("CODE")).put("ITEMNAME", item.get("NAME")));
        }
        return out;
    }

    /**
     * [{SOURCEINDEX, NAME, PAMOUNT, LAMOUNT, UNITCODE}] per warehouse: PAMOUNT the stock in its
     * locations, LAMOUNT what open order lines from it still wait for.
     */
    private static JSONArray itemWarehouses(JSONObject data, int itemRef) throws JSONException {
        JSONObject item = find(data.getJSONArray("items"), "LOGICALREF", itemRef);
        JSONArray warehouses = data.getJSONArray("warehouses");
        JSONArray out = new JSONArray();
        for (int w = 0; w < warehouses.length(); w++) {
            int nr = warehouses.getJSONObject(w).getInt("NR");
            double onHand = 0, waiting = 0;
            JSONArray stocks = data.getJSONArray("locationStocks");
            for (int i = 0; i < stocks.length(); i++) {
                JSONObject stock = stocks.getJSONObject(i);
                if (stock.getInt("ITEMREF") == itemRef
                        && find(data.getJSONArray("locations"), "LOGICALREF", stock.get("LOCATIONREF")).getInt("SOURCEINDEX") == nr)
                    onHand += stock.getDouble("AMOUNT");
            }
            JSONArray orders = data.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                if (orders.getJSONObject(i).optInt("SOURCEINDEX") != nr)
                    continue;
                JSONArray lines = orders.getJSONObject(i).getJSONArray("LINES");
                for (int j = 0; j < lines.length(); j++)
                    if (lines.getJSONObject(j).optInt("ITEMREF") == itemRef)
                        waiting += Math.max(0, lines.getJSONObject(j).optDouble("AMOUNT", 0) - lines.getJSONObject(j).optDouble("STLAMOUNT", 0));
            }
            if (onHand > 0 || waiting > 0)
                out.put(new JSONObject().put("SOURCEINDEX", nr).put("NAME", warehouses.getJSONObject(w).get("NAME"))
                        .put("PAMOUNT", onHand).put("LAMOUNT", waiting).put("UNITCODE", mainUnit(item).get("CODE")));
        }
        return out;
    }

    /** [total, [rows of the page]]: items with the barcode, or whose code or name holds searchText. */
    private static JSONArray itemPage(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject data = erp.data();
        String barcode = str(p, "barcode");
        String text = str(p, "searchText");
        JSONArray items = data.getJSONArray("items");
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject itemBarcode = barcode == null ? null : find(item.getJSONArray("BARCODES"), "BARCODE", barcode);
            if (barcode != null && itemBarcode == null)
                continue;
            if (text != null && !(item.getString("CODE") + " " + item.getString("NAME")).toLowerCase().contains(text.toLowerCase()))
                continue;
            JSONObject unit = itemBarcode == null ? mainUnit(item) : find(item.getJSONArray("UNITS"), "LOGICALREF", itemBarcode.get("UOMREF"));
            JSONObject row = itemRow(item, unit).put("CARDTYPE", item.get("CARDTYPE")).put("TRACKTYPE", item.get("TRACKTYPE"))
                    .put("TRANSFERASLOT", item.optBoolean("TRANSFERASLOT")).put("DEFAULTUSREF", item.get("UNITSETREF"))
                    .put("DEFAULTUOMREF", mainUnit(item).get("LOGICALREF")).put("STLAMOUNT", erp.onHand(item.getInt("LOGICALREF")));
            if (barcode != null)
                row.put("BARCODE", barcode);
            found.put(row);
        }
        int size = num(p, "pageSize") > 0 ? num(p, "pageSize") : found.length();
        int first = (Math.max(num(p, "pageNumber"), 1) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = first; i < found.length() && i < first + size; i++)
            page.put(found.get(i));
        return new JSONArray().put(found.length()).put(page);
    }

    /** [{ITEMREF, VARIANTREF, ITEMCODE, ITEMNAME, UNITCODE, STLAMOUNT}]: the items that carry the barcode. */
    private static JSONArray itemsOfBarcode(ErpStandIn erp, String barcode) throws JSONException {
        JSONArray items = erp.data().getJSONArray("items");
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject itemBarcode = find(item.getJSONArray("BARCODES"), "BARCODE", barcode);
            if (itemBarcode != null)
                out.put(new JSONObject().put("ITEMREF", item.get("LOGICALREF")).put("VARIANTREF", 0)
                        .put("ITEMCODE", item.get("CODE")).put("ITEMNAME", item.get("NAME"))
                        .put("UNITCODE", find(item.getJSONArray("UNITS"), "LOGICALREF", itemBarcode.get("UOMREF")).get("CODE"))
                        .put("STLAMOUNT", erp.onHand(item.getInt("LOGICALREF"))));
        }
        return out;
    }

    /** [{LOGICALREF, CODE}]: the locations of the warehouse, when it belongs to the branch. */
    private static JSONArray locations(JSONObject data, int branch, int sourceIndex) throws JSONException {
        JSONObject warehouse = find(data.getJSONArray("warehouses"), "NR", sourceIndex);
        JSONArray locations = data.getJSONArray("locations");
        JSONArray out = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            if (warehouse != null && warehouse.getInt("DIVISNR") == branch && location.getInt("SOURCEINDEX") == sourceIndex)
                out.put(new JSONObject().put("LOGICALREF", location.get("LOGICALREF")).put("CODE", location.get("CODE")));
        }
        return out;
    }

    /** [{NAME, AMOUNT}]: the read amounts (STLAMOUNT) of the fiche's lines summed per unit. */
    private static JSONArray unitTotals(ErpStandIn erp, int stficheRef) throws JSONException {
        JSONArray lines = erp.fiche(stficheRef).getJSONArray("LINES");
        Map<String, Double> totals = new LinkedHashMap<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject item = find(erp.data().getJSONArray("items"), "LOGICALREF", line.get("ITEMREF"));
            JSONObject unit = line.has("UOMREF") ? find(item.getJSONArray("UNITS"), "LOGICALREF", line.get("UOMREF")) : mainUnit(item);
            String code = unit.getString("CODE");
            totals.put(code, (totals.containsKey(code) ? totals.get(code) : 0) + line.optDouble("STLAMOUNT", 0));
        }
        return rows(totals);
    }

    /** [{NAME, AMOUNT}]: the read amounts (STLAMOUNT) of the fiche's priced lines times their PRICE, summed per currency (CURCODE). */
    private static JSONArray priceTotals(ErpStandIn erp, int stficheRef) throws JSONException {
        JSONArray lines = erp.fiche(stficheRef).getJSONArray("LINES");
        Map<String, Double> totals = new LinkedHashMap<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            String code = line.optString("CURCODE");
            if (line.has("PRICE"))
                totals.put(code, (totals.containsKey(code) ? totals.get(code) : 0) + line.optDouble("STLAMOUNT", 0) * line.getDouble("PRICE"));
        }
        return rows(totals);
    }

    /** The totals as [{NAME, AMOUNT}] rows. */
    private static JSONArray rows(Map<String, Double> totals) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Double> total : totals.entrySet())
            out.put(new JSONObject().put("NAME", total.getKey()).put("AMOUNT", total.getValue()));
        return out;
    }

    /** Sets the fiche's dispatch number when one is sent; answers the number the fiche has, empty when none. */
    private static Object dispatchNo(ErpStandIn erp, int orderFicheRef, String dispatchNo) throws JSONException {
        JSONObject order = erp.order(orderFicheRef);
        if (dispatchNo != null)
            order.put("DISPATCHNO", dispatchNo);
        return order.optString("DISPATCHNO");
    }

    private static JSONObject itemRow(JSONObject item, JSONObject unit) throws JSONException {
        return new JSONObject().put("ITEMREF", item.get("LOGICALREF")).put("VARIANTREF", 0).put("USREF", item.get("UNITSETREF"))
                .put("UOMREF", unit.get("LOGICALREF")).put("CONVFACT1", unit.get("CONVFACT1")).put("CONVFACT2", unit.get("CONVFACT2"))
                .put("ITEMCODE", item.get("CODE")).put("ITEMNAME", item.get("NAME")).put("UNITCODE", unit.get("CODE"));
    }

    private static String stripZeros(String code) {
        return code.replaceFirst("^0+", "");
    }
}
