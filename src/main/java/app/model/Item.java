/*
 * Plain data holder for an item and its unit: references, barcode, codes, names, amount and two
 * conversion factors. Boxed fields can be null, while int fields default to 0.
 */
package app.model;

public class Item {

    public int cardType;
    public short trackType;
    public Integer unitBarcodeRef;
    public String barcode;
    public String itemCode;
    public String itemName;
    public String unitCode;
    public Double amount;
    public Double convFact1;
    public Double convFact2;
    public Integer defaultUsRef;
    public Integer defaultUomRef;
    public int itemRef;
    public int usRef;
    public boolean transferAsLot;
    public int uomRef;
    public int variantRef;
}
