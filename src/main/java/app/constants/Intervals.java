package app.constants;

/**
 * The ERP transaction codes (trcode) the order lists ask for.
 */
public class Intervals {
    public static int buyingReturn = 6;
    public static int depotTransfer = 25;
    public static int wastageTrCode = 11;
    public static int productionTrCode = 13;
    public static int salesTrCode = 8;
    public static int quickSalesTrCode = 8;
    public static int salesPicking = 8;
    public static int trCode = 8;
    public static int defaultInterval = 0;
}
