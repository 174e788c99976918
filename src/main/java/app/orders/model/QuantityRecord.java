/*
 * A unit barcode row: logicalRef, type and unitLineRef are ints while barcode and name are Strings.
 */
package app.orders.model;

public class QuantityRecord {

    public int logicalRef;
    public String barcode;
    public int type;
    public int unitLineRef;
    public String name;
}
