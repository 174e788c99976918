package stubs;

import static stubs.ErpStandIn.copy;
import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.matches;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.page;
import static stubs.ErpStandIn.str;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ERP stand-in's routes for the order lists and the new-order wizard. A scanned fiche number
 * (or order barcode) names an order by its FICHENO: RESULT 0 with the order's refs, 2 when there
 * is none. A new order gets the next LOGICALREF, a STFICHEREF of its own, the FICHENO prefix of its
 * module's orders and no lines, so the list's next browserfill shows it; FROMTERMINAL marks it, so
 * that an item read into it gets its line. The wizard's steps read
 * branches, warehouses (by DIVISNR and source/target flag), clients, payPlans and tradeGroups;
 * prices come from "prices" (sales) and "purchasePrices" (buying), for every unit unless a row
 * names its UOMREF. A warehouse's shipping area is its first location.
 */
class ListRoutes {

    static void add(ErpStandIn erp) {
        JSONObject data = erp.data();
        erp.route("order/orderficheinsertbylogo", p -> opened(erp, byFicheNo(data, str(p, "ordficheno"), 0, 0)));
        erp.route("order/orderficheinsertbydemand", p -> opened(erp, byFicheNo(data, str(p, "ordficheno"), 105, 0)));
        erp.route("order/returnorderficheinsertbylogo", p -> opened(erp, byFicheNo(data, str(p, "lgficheno"), 0, num(p, "trcode"))));
        erp.route("order/orderficheinsertbybarcode", p -> opened(erp, byFicheNo(data, str(p, "barcode"), num(p, "moduleref"), num(p, "trcode"))));
        erp.route("salesorder/orderficheselectbybarcode", p -> {
            JSONObject order = byFicheNo(data, str(p, "barcode"), 116, 0);
            return order == null ? null : opened(erp, order).put("LOCATIONCODE", shippingArea(data, order.optInt("SOURCEINDEX")));
        });
        erp.route("salesorder/shippingarea", p -> new JSONObject().put("LOCATIONCODE", shippingArea(data, num(p, "sourceindex"))));
        erp.route("order/orderficheinsert", p -> insert(data, p, num(p, "moduleref")).put("DESTBRANCH", num(p, "destbranch"))
                .put("DESTINDEX", num(p, "destindex")).put("VEHICLEREF", num(p, "vehicleref")).getInt("LOGICALREF"));
        erp.route("orderpicking/orficheinsert", p -> insert(data, p, num(p, "moduleref")).put("PAYDEFREF", num(p, "paydefref"))
                .put("TRADEGROUPREF", num(p, "tradeGroupref")).getInt("LOGICALREF"));
        erp.route("locationfeedingorder/locorderficheinsert", p -> {
            JSONArray locations = data.getJSONArray("locations");
            return insert(data, p, 127).put("SOURCELOCCODE", find(locations, "LOGICALREF", num(p, "sourcelocationref")).get("CODE"))
                    .put("DESTLOCCODE", find(locations, "LOGICALREF", num(p, "destlocationref")).get("CODE")).getInt("LOGICALREF");
        });
        erp.route("order/branchfill", p -> sides(data.getJSONArray("branches"), p, null));
        erp.route("order/warehousefill", p -> sides(data.getJSONArray("warehouses"), p, str(p, "divisnr")));
        erp.route("order/clientfill", p -> {
            JSONArray out = new JSONArray();
            JSONArray clients = data.getJSONArray("clients");
            for (int i = 0; i < clients.length(); i++)
                if (str(p, "filter") == null || matches(clients.getJSONObject(i), str(p, "filter")))
                    out.put(clients.get(i));
            return page(out, p);
        });
        erp.route("order/payplanfill", p -> data.getJSONArray("payPlans"));
        erp.route("order/tradegroupfill", p -> data.getJSONArray("tradeGroups"));
        erp.route("orderpicking/buyingitemprices", p -> prices(data.getJSONArray("purchasePrices"), p));
        erp.route("orderpicking/itemprices", p -> prices(data.getJSONArray("prices"), p));
    }

    /** The order with this fiche number (of the module and trcode, when given), or null. */
    private static JSONObject byFicheNo(JSONObject data, String ficheNo, int module, int trcode) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optString("FICHENO").equals(ficheNo) && (module == 0 || order.optInt("MODULEREF") == module)
                    && (trcode == 0 || order.optInt("TRCODE") == trcode))
                return order;
        }
        return null;
    }

    /** {RESULT, ORDERFICHEREF, STFICHEREF, CLIENTREF, FICHENO, CLIENTNAME, BRANCH, SOURCEINDEX}. */
    private static JSONObject opened(ErpStandIn erp, JSONObject order) throws JSONException {
        if (order == null)
            return new JSONObject().put("RESULT", 2);
        JSONObject row = erp.enrich(copy(order));
        return new JSONObject().put("RESULT", 0).put("ORDERFICHEREF", row.get("LOGICALREF")).put("STFICHEREF", row.opt("STFICHEREF"))
                .put("CLIENTREF", row.opt("CLIENTREF")).put("FICHENO", row.get("FICHENO")).put("CLIENTNAME", row.opt("CLIENTNAME"))
                .put("BRANCH", row.opt("BRANCH")).put("SOURCEINDEX", row.opt("SOURCEINDEX"));
    }

    /** Adds an order of the module from the request's trcode, branch, warehouse and client. */
    private static JSONObject insert(JSONObject data, Map<String, String> p, int module) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        int ref = 0;
        String prefix = "YNI";
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            ref = Math.max(ref, order.getInt("LOGICALREF"));
            if (order.optInt("MODULEREF") == module && order.optString("FICHENO").contains("-"))
                prefix = order.getString("FICHENO").substring(0, order.getString("FICHENO").indexOf('-'));
        }
        JSONObject order = new JSONObject().put("LOGICALREF", ref + 1).put("MODULEREF", module).put("TRCODE", num(p, "trcode"))
                .put("IOCODE", num(p, "iocode")).put("FICHENO", String.format("%s-%04d", prefix, ref + 1))
                .put("STFICHEREF", (ref + 1) * 100 + 1).put("BRANCH", num(p, "branch")).put("SOURCEINDEX", num(p, "sourceindex"))
                .put("LINES", new JSONArray()).put("FROMTERMINAL", true);
        if (num(p, "clientref") != 0)
            order.put("CLIENTREF", num(p, "clientref"));
        orders.put(order);
        return order;
    }

    /** The rows that can be a source (isSource true) or a target, of the branch when given. */
    private static JSONArray sides(JSONArray rows, Map<String, String> p, String branch) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getBoolean(Boolean.parseBoolean(p.get("isSource")) ? "ISSOURCE" : "ISDEST")
                    && (branch == null || String.valueOf(row.get("DIVISNR")).equals(branch)))
                out.put(row);
        }
        return out;
    }

    private static Object shippingArea(JSONObject data, int sourceIndex) throws JSONException {
        JSONObject location = find(data.getJSONArray("locations"), "SOURCEINDEX", sourceIndex);
        return location == null ? JSONObject.NULL : location.get("CODE");
    }

    /** The item's prices for the unit: rows without a UOMREF hold for every unit. */
    private static JSONArray prices(JSONArray rows, Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getInt("ITEMREF") == num(p, "itemref") && row.optInt("UOMREF", num(p, "uomref")) == num(p, "uomref"))
                out.put(row);
        }
        return out;
    }
}
