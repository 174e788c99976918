package app.orders.model;

/** The item a price choice is made for (orderpicking code 82: ITEMREF, ITEMCODE, ITEMNAME, PRICEAUTHPARAMETER, STOCK, UNITCODE). */
public class ItemInfo {
    public int itemRef;
    public String itemCode;
    public String itemName;
    public int priceAuthParam;
    public double stock;
    public String unitCode;
}
