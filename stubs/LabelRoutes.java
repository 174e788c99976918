package stubs;

import static stubs.ErpStandIn.copy;
import static stubs.ErpStandIn.find;
import static stubs.ErpStandIn.num;
import static stubs.ErpStandIn.page;
import static stubs.ErpStandIn.str;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The ERP stand-in's routes for the label, image, vehicle, resource usage, stop and packet selection dialogs. */
class LabelRoutes {

    static void add(ErpStandIn erp) {
        JSONObject data = erp.data();
        erp.route("order/labelparameters", p -> data.getJSONObject("labelParameters"));
        erp.route("order/itemunitlist", p -> units(erp, num(p, "itemref")));
        erp.route("order/unitbarcodelist", p -> unitBarcodes(erp, num(p, "itemref"), num(p, "uomref")));
        erp.route("order/itemlastbarcode", p -> lastBarcode(data, num(p, "itemref"), num(p, "variantref")));
        erp.route("order/labeldesignlist", p -> designs(data, num(p, "type")));
        erp.route("order/labelcreate", p -> createLabels(erp, p));
        erp.route("order/labelprint", p -> print(data, p));
        erp.route("order/getimages", p -> rows(data.getJSONArray("itemImages"), "ITEMREF", num(p, "itemref")));
        erp.route("oqcimage/getimages", p -> oqcImages(data, num(p, "orderficheref"), str(p, "orderlineref")));
        erp.route("oqcimage/addimage", p -> addOqcImage(data, p));
        erp.route("oqcimage/deleteimage", p -> remove(data.getJSONArray("oqcImages"), num(p, "logicalref")));
        erp.route("plannedproductionorder/resourceusageinfo", p -> usage(erp, num(p, "pprodordficheref")));
        erp.route("plannedproductionorder/resourceusagecommit", p -> commitUsage(erp, p));
        erp.route("plannedproductionorder/stopcausefill", p -> data.getJSONArray("stopCauses"));
        erp.route("plannedproductionorder/stoptransinsert", p -> insertStop(erp, p));
        erp.route("salespacking/orderpacketlistfill", p -> packets(data, num(p, "orderficheref"), num(p, "salespackettype")));
        erp.route("order/getclientlotno", p -> clientLotNo(data, str(p, "barcode")));
        erp.route("order/clientlotnoupdate", p -> setClientLotNo(data, str(p, "barcode"), str(p, "lotnumber")));
        erp.route("order/vehiclefill", p -> page(vehicles(data, str(p, "filter")), p));
        erp.route("vehicle/typefill", p -> data.getJSONArray("vehicleTypes"));
        erp.route("vehicle/get", p -> vehicle(data, num(p, "transref")));
        erp.route("vehicle/transcardsave", p -> saveVehicle(data, p));
    }

    private static JSONObject item(ErpStandIn erp, int ref) throws JSONException {
        JSONObject item = erp.item(ref);
        if (item == null)
            throw new IllegalArgumentException("Item " + ref + " not found");
        return item;
    }

    /** The item's units with their line number and dimensions (0 when the unit has none); none for no item. */
    private static JSONArray units(ErpStandIn erp, int itemRef) throws JSONException {
        JSONArray units = erp.item(itemRef) == null ? new JSONArray() : erp.item(itemRef).getJSONArray("UNITS");
        JSONArray out = new JSONArray();
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            JSONObject row = new JSONObject().put("LOGICALREF", unit.get("LOGICALREF")).put("CODE", unit.get("CODE"))
                    .put("NAME", unit.get("CODE")).put("MAINUNIT", unit.get("MAINUNIT")).put("LINENR", i + 1)
                    .put("CONVFACT1", unit.get("CONVFACT1")).put("CONVFACT2", unit.get("CONVFACT2"));
            for (String dimension : new String[]{"WIDTH", "LENGTH", "HEIGHT", "AREA", "VOLUME", "WEIGHT"})
                row.put(dimension, unit.optDouble(dimension, 0));
            out.put(row);
        }
        return out;
    }

    /** The item's unit barcodes (of one unit, or all for uomref 0); a barcode's ref is item ref * 100 + its place. */
    private static JSONArray unitBarcodes(ErpStandIn erp, int itemRef, int uomRef) throws JSONException {
        JSONArray barcodes = erp.item(itemRef) == null ? new JSONArray() : erp.item(itemRef).getJSONArray("BARCODES");
        JSONArray out = new JSONArray();
        for (int i = 0; i < barcodes.length(); i++) {
            JSONObject barcode = barcodes.getJSONObject(i);
            if (uomRef == 0 || barcode.getInt("UOMREF") == uomRef)
                out.put(new JSONObject().put("LOGICALREF", itemRef * 100 + i + 1).put("BARCODE", barcode.get("BARCODE"))
                        .put("UNITLINEREF", barcode.get("UOMREF")).put("TYP", 1).put("WBARCODESHIFT", 0));
        }
        return out;
    }

    /** The last ERP (serial/lot) barcode given to the item, or null. */
    private static Object lastBarcode(JSONObject data, int itemRef, int variantRef) throws JSONException {
        JSONArray labels = data.getJSONArray("labels");
        Object last = null;
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.getJSONObject(i);
            if (label.getInt("ITEMREF") == itemRef && label.getInt("VARIANTREF") == variantRef && label.getInt("BARCODEKIND") == 1)
                last = label.get("BARCODE");
        }
        return last;
    }

    /** [{LOGICALREF, NAME}] of the label designs of the type. */
    private static JSONArray designs(JSONObject data, int type) throws JSONException {
        JSONArray designs = data.getJSONArray("labelDesigns");
        JSONArray out = new JSONArray();
        for (int i = 0; i < designs.length(); i++)
            if (designs.getJSONObject(i).getInt("TYPE") == type)
                out.put(new JSONObject().put("LOGICALREF", designs.getJSONObject(i).get("LOGICALREF"))
                        .put("NAME", designs.getJSONObject(i).get("NAME")));
        return out;
    }

    private static JSONObject design(JSONObject data, int ref) throws JSONException {
        JSONObject design = find(data.getJSONArray("labelDesigns"), "LOGICALREF", ref);
        if (design == null)
            throw new IllegalArgumentException("Label design " + ref + " not found");
        return design;
    }

    /**
     * Makes labelCount labels of the item with everything posted. Barcode kind 1 (ERP) takes the
     * posted barcode, counting its trailing number up for the next labels when the parameter says
     * so; kind 3 takes the chosen unit barcode; kind 2 gets a new label barcode. Answers the barcodes.
     */
    private static JSONArray createLabels(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject data = erp.data();
        JSONObject item = item(erp, num(p, "itemref"));
        design(data, num(p, "labelDesignref"));
        JSONArray labels = data.getJSONArray("labels");
        int kind = num(p, "barcodeKind");
        String barcode = str(p, "barcode");
        if (kind == 3) {
            JSONArray unitBarcodes = unitBarcodes(erp, item.getInt("LOGICALREF"), 0);
            JSONObject unitBarcode = find(unitBarcodes, "LOGICALREF", num(p, "barcoderef"));
            if (unitBarcode == null)
                throw new IllegalArgumentException("Unit barcode " + num(p, "barcoderef") + " not found");
            barcode = unitBarcode.getString("BARCODE");
        }
        JSONArray created = new JSONArray();
        for (int i = 0; i < num(p, "labelCount"); i++) {
            int ref = labels.length() + 1;
            if (kind == 2)
                barcode = String.format("LB%06d", ref);
            else if (kind == 1 && i > 0 && Boolean.parseBoolean(str(p, "erpBarcodeInCreaseAutomatically")))
                barcode = next(barcode);
            if (kind == 1 && (barcode == null || find(labels, "BARCODE", barcode) != null))
                throw new IllegalArgumentException("Barcode " + barcode + " is not new");
            JSONObject label = new JSONObject();
            for (Map.Entry<String, String> posted : p.entrySet())
                label.put(posted.getKey().toUpperCase(), posted.getValue() == null || posted.getValue().equals("null") ? JSONObject.NULL : posted.getValue());
            label.put("LOGICALREF", ref).put("BARCODE", barcode).put("ITEMREF", item.get("LOGICALREF")).put("VARIANTREF", num(p, "variantref"))
                    .put("BARCODEKIND", kind).put("BARCODETYPE", num(p, "barcodeType")).put("AMOUNT", Double.parseDouble(p.get("labelAmount")))
                    .put("UOMREF", num(p, "uomref")).put("CLIENTLOTNO", str(p, "clientlotno") == null ? JSONObject.NULL : str(p, "clientlotno"));
            labels.put(label);
            created.put(barcode);
        }
        return created;
    }

    /** The barcode with its trailing number one higher, as wide as before: "SN0009" gives "SN0010". */
    private static String next(String barcode) {
        int digits = barcode.length();
        while (digits > 0 && Character.isDigit(barcode.charAt(digits - 1)))
            digits--;
        String number = barcode.substring(digits);
        if (number.isEmpty())
            return barcode;
        String increased = Long.toString(Long.parseLong(number) + 1);
        while (increased.length() < number.length())
            increased = "0" + increased;
        return barcode.substring(0, digits) + increased;
    }

    /** Keeps the print job; a label barcode that is printed again counts its prints. Answers the count. */
    private static int print(JSONObject data, Map<String, String> p) throws JSONException {
        design(data, num(p, "labelDesingref"));
        if (!data.has("labelPrints"))
            data.put("labelPrints", new JSONArray());
        JSONObject job = new JSONObject();
        for (String name : new String[]{"labelDesingref", "barcodeKind", "barcodeType", "barcoderef", "labelCount", "displayUomref", "terminalref"})
            job.put(name.toUpperCase(), num(p, name));
        job.put("DISPLAYAMOUNT", Double.parseDouble(p.get("displayAmount")));
        data.getJSONArray("labelPrints").put(job);
        JSONObject label = num(p, "barcodeKind") == 3 ? null : find(data.getJSONArray("labels"), "LOGICALREF", num(p, "barcoderef"));
        if (label != null)
            label.put("PRINTCOUNT", label.optInt("PRINTCOUNT") + num(p, "labelCount"));
        return num(p, "labelCount");
    }

    private static JSONArray rows(JSONArray rows, String key, int value) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optInt(key) == value)
                out.put(rows.getJSONObject(i));
        return out;
    }

    /** The images of the fiche, or of one of its lines ("null" line: the fiche's own images). */
    private static JSONArray oqcImages(JSONObject data, int ficheRef, String lineRef) throws JSONException {
        JSONArray images = data.getJSONArray("oqcImages");
        JSONArray out = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            if (image.getInt("ORDERFICHEREF") == ficheRef && String.valueOf(image.isNull("ORDERLINEREF") ? null : image.get("ORDERLINEREF")).equals(String.valueOf(lineRef)))
                out.put(image);
        }
        return out;
    }

    /** Keeps the posted image (the request body) for the fiche or line; answers 1, the images stored. */
    private static int addOqcImage(JSONObject data, Map<String, String> p) throws JSONException {
        if (p.get("body") == null)
            throw new IllegalArgumentException("no image sent");
        JSONArray images = data.getJSONArray("oqcImages");
        int ref = 0;
        for (int i = 0; i < images.length(); i++)
            ref = Math.max(ref, images.getJSONObject(i).getInt("LOGICALREF"));
        images.put(new JSONObject().put("LOGICALREF", ref + 1).put("ORDERFICHEREF", num(p, "orderficheref"))
                .put("ORDERLINEREF", str(p, "orderlineref") == null ? JSONObject.NULL : num(p, "orderlineref"))
                .put("TERMINALREF", num(p, "terminalref")).put("IMAGE", p.get("body")));
        return 1;
    }

    /** Removes the row; answers how many went (0 or 1). */
    private static int remove(JSONArray rows, int ref) throws JSONException {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getInt("LOGICALREF") == ref) {
                rows.remove(i);
                return 1;
            }
        return 0;
    }

    /** The order's product with its planned amount and its resource occupation (nulls when it has none). */
    private static JSONObject usage(ErpStandIn erp, int ficheRef) throws JSONException {
        JSONObject order = erp.order(ficheRef);
        JSONObject item = item(erp, order.getInt("ITEMREF"));
        JSONObject occupation = find(erp.data().getJSONArray("occupations"), "PPRODORDFICHEREF", ficheRef);
        JSONObject out = new JSONObject().put("ITEMCODE", item.get("CODE")).put("ITEMNAME", item.get("NAME"))
                .put("PLNAMOUNT", order.get("PLNAMOUNT"));
        out.put("PPOCCUPATIONREF", occupation == null ? JSONObject.NULL : occupation.get("LOGICALREF"));
        for (String name : new String[]{"OCCAMOUNT", "AMOUNT", "BEGDATE", "ENDDATE"})
            out.put(name, occupation == null ? JSONObject.NULL : occupation.get(name));
        return out;
    }

    /** Keeps the amount and the times ("dd.MM.yyyy HH:mm") on the occupation, a new one for ref 0; answers 0. */
    private static int commitUsage(ErpStandIn erp, Map<String, String> p) throws Exception {
        JSONObject order = erp.order(num(p, "pprodordficheref"));
        JSONArray occupations = erp.data().getJSONArray("occupations");
        JSONObject occupation = find(occupations, "LOGICALREF", num(p, "ppoccupationref"));
        if (occupation == null) {
            if (num(p, "ppoccupationref") != 0)
                throw new IllegalArgumentException("Occupation " + num(p, "ppoccupationref") + " not found");
            occupation = new JSONObject().put("LOGICALREF", occupations.length() + 1).put("PPRODORDFICHEREF", num(p, "pprodordficheref"))
                    .put("ITEMREF", order.get("ITEMREF")).put("PLNAMOUNT", order.get("PLNAMOUNT")).put("OCCAMOUNT", 0);
            occupations.put(occupation);
        }
        SimpleDateFormat posted = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        occupation.put("AMOUNT", Double.parseDouble(p.get("amount")))
                .put("BEGDATE", iso.format(posted.parse(p.get("begdate"))))
                .put("ENDDATE", iso.format(posted.parse(p.get("enddate"))));
        return 0;
    }

    /** Keeps the stop of the order with its cause; answers 0. */
    private static int insertStop(ErpStandIn erp, Map<String, String> p) throws JSONException {
        JSONObject data = erp.data();
        erp.order(num(p, "pprodordficheref"));
        if (find(data.getJSONArray("stopCauses"), "LOGICALREF", num(p, "causeref")) == null)
            throw new IllegalArgumentException("Stop cause " + num(p, "causeref") + " not found");
        if (!data.has("stops"))
            data.put("stops", new JSONArray());
        JSONArray stops = data.getJSONArray("stops");
        stops.put(new JSONObject().put("LOGICALREF", stops.length() + 1).put("PPRODORDFICHEREF", num(p, "pprodordficheref"))
                .put("CAUSEREF", num(p, "causeref")).put("STOPDATE", p.get("stopDate")).put("EXPLANATION", p.get("explanation"))
                .put("TERMINALREF", num(p, "terminalref")));
        return 0;
    }

    private static JSONArray packets(JSONObject data, int ficheRef, int type) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray packets = data.getJSONArray("salesPackets");
        for (int i = 0; i < packets.length(); i++)
            if (packets.getJSONObject(i).getInt("ORDERFICHEREF") == ficheRef && packets.getJSONObject(i).getInt("TYPE") == type)
                out.put(packets.getJSONObject(i));
        return out;
    }

    /** The client lot number linked to the serial barcode ("" when none); null for an unknown barcode. */
    private static Object clientLotNo(JSONObject data, String barcode) throws JSONException {
        JSONObject label = find(data.getJSONArray("labels"), "BARCODE", barcode);
        return label == null ? null : label.isNull("CLIENTLOTNO") ? "" : label.get("CLIENTLOTNO");
    }

    /** Links the lot number (null unlinks) to the serial barcode; answers the barcode, null when unknown. */
    private static Object setClientLotNo(JSONObject data, String barcode, String lotNumber) throws JSONException {
        JSONObject label = find(data.getJSONArray("labels"), "BARCODE", barcode);
        if (label == null)
            return null;
        label.put("CLIENTLOTNO", lotNumber == null ? JSONObject.NULL : lotNumber);
        return barcode;
    }

    /** The vehicles whose plate or driver name contains the text, ignoring case. */
    private static JSONArray vehicles(JSONObject data, String filter) throws JSONException {
        JSONArray vehicles = data.getJSONArray("vehicles");
        JSONArray out = new JSONArray();
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            String text = (vehicle.getString("PLATE") + " " + vehicle.optString("DRIVERNAME")).toLowerCase();
            if (filter == null || text.contains(filter.toLowerCase()))
                out.put(copy(vehicle));
        }
        return out;
    }

    private static JSONObject vehicle(JSONObject data, int ref) throws JSONException {
        JSONObject vehicle = find(data.getJSONArray("vehicles"), "LOGICALREF", ref);
        if (vehicle == null)
            throw new IllegalArgumentException("Vehicle " + ref + " not found");
        return vehicle;
    }

    /** Saves the vehicle card, a new one for transref 0; "NULL" texts are kept as nulls. Answers 0. */
    private static int saveVehicle(JSONObject data, Map<String, String> p) throws JSONException {
        JSONArray vehicles = data.getJSONArray("vehicles");
        JSONObject vehicle;
        if (num(p, "transref") == 0) {
            vehicle = new JSONObject().put("LOGICALREF", vehicles.length() + 1);
            vehicles.put(vehicle);
        } else
            vehicle = vehicle(data, num(p, "transref"));
        for (String name : new String[]{"plate", "plate2", "driverName", "driverSurname", "identityNumber", "telNr", "licenseNr", "registrationNr"}) {
            String value = str(p, name);
            vehicle.put(name.toUpperCase(), value == null || value.equals("NULL") ? JSONObject.NULL : value);
        }
        for (String name : new String[]{"tonnage", "volume"})
            vehicle.put(name.toUpperCase(), str(p, name) == null ? JSONObject.NULL : (Object) Double.parseDouble(str(p, name)));
        vehicle.put("ISACTIVE", Boolean.parseBoolean(p.get("isActive"))).put("TYPE", num(p, "type"));
        return 0;
    }
}
