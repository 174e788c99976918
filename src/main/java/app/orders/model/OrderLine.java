package app.orders.model;

import org.json.JSONObject;

/**
 * One line of an order's detail list. json keeps the whole row for the list's column design; the
 * other fields are the values the screens act on.
 */
public class OrderLine {

    public int logicalRef;
    public int orderLineRef;
    public int lineRef;
    public int itemRef;
    public int variantRef;
    public String code;
    public String name;
    public String itemName;
    public String unitCode;
    public String barcode;
    public Double amount;
    public Double stlAmount;
    public JSONObject json;
}
