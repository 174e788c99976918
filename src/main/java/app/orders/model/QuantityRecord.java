/*
 * Plain holder in which label is an int while id is a String.
 */
package app.orders.model;

public class QuantityRecord {

    public int label;
    public String id;
    public int quantity;
    public int limit;
}
