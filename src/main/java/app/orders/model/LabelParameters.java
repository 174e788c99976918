/*
 * The label settings of order/labelparameters: which item card types get sales and buying labels
 * (comma lists), and the switches of the label screen.
 */
package app.orders.model;

public class LabelParameters {

    public short logicalRef;
    public String buyingItems;
    public String buyingFilter;
    public String salesItems;
    public String salesFilter;
    public boolean buyingConfactorChange;
    public boolean salesConfactorChange;
    public boolean useMultiUnit;
    public boolean useLabelCardUnitA;
    public boolean useLgProdOrdList;
    public boolean useWeightReader;
    public boolean salesLabelProduced;
    public boolean eanLabelProduced;
    public boolean useWeightReaderLabelFeature;
    public boolean useManualSalesOrderLabelFeature;
    public boolean useManualBuyingOrderLabelFeature;
    public boolean useManualProdOrdLabelFeature;
    public boolean stcItemPrint;
    public boolean getEanInBuyingList;
    public boolean getEanInSalesList;
    public boolean getEanInEanList;
    public boolean erpBarcodeIncreaseAutomatically;
}
