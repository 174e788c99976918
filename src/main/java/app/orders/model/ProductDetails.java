/*
 * What the server tells about a scanned barcode when it asks for an amount: the barcode's kind
 * and type, the listed and warehouse amounts, and how the amount dialog must check the entry.
 */
package app.orders.model;

public class ProductDetails {

    public int checkType;
    public String barcode;
    public String itemCode;
    public String itemName;
    public boolean amountIsOne;
    public double lstAmount;
    public double lwhAmount;
    public int orderUomRef;
    public boolean locationOut;
    public short barcodeKind;
    public short barcodeType;
}
