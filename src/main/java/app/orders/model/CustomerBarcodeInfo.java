package app.orders.model;

/**
 * The item of a customer barcode that the server asks a label amount for. The amounts are
 * primitives, so unset ones read as 0.
 */
public class CustomerBarcodeInfo {

    public int barcodeType;
    public String itemCode;
    public String itemName;
    public String unitCode;
    public double orlAmount;
    public double stlAmount;
    public boolean amountIsOne;
}
