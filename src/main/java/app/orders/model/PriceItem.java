package app.orders.model;

/**
 * One price offered for an item: NAME, DEFINITION, PRICE, CURCODE, CURTYPE and PRICEREF.
 */
public class PriceItem {
    public String name;
    public String definition;
    public double price;
    public String curCode;
    public int curType;
    public int priceRef;
}
