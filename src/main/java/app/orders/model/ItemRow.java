package app.orders.model;

import org.json.JSONObject;

/**
 * One row of an order rota: a location and item to pick from. json carries the whole row for the
 * column design and stays null until set.
 */
public class ItemRow {

    public int locationRef;
    public String locationCode;
    public String barcode;
    public String itemCode;
    public Integer queueNr;
    public int variantRef;
    public int itemRef;
    public Double locAmount;
    public Double amount;
    public int uomRef;
    public Double convFact1;
    public Double convFact2;
    public int rowIndex;
    public JSONObject json;

}
