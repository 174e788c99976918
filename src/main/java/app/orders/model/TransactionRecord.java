/*
 * Plain data holder with only public fields and no logic, filled directly by callers. Unset int
 * fields read as zero, while String, Date and Double fields stay null, so null tells an absent
 * Double apart from a zero one.
 */
package app.orders.model;

import java.util.Date;

public class TransactionRecord {

    public String barcode;
    public String name;
    public String clientLotNo;
    public String multiUnits;
    public String remark;
    public int labelKind;
    public int labelType;
    public int labelDesignRef;
    public Date startDate;
    public Date endDate;
    public int labelCount;
    public int uomRef;
    public int mainUomRef;
    public int barcodeKind;
    public int barcodeType;
    public int barcodeRef;
    public int slRef, unitBarcodeRef, orderFicheRef, orderLineRef, prodOrderRef;
    public int prodOrderFicheRef;
    public int prodLineRef;
    public Double labelAmount;
    public Double mainAmount;
    public Double convFact1;
    public Double convFact2;
    public Double width;
    public Double length;
    public Double height;
    public Double area;
    public Double volume;
    public Double weight;
}
