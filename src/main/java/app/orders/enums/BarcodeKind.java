package app.orders.enums;

/**
 * The BARCODEKIND the server gives a barcode: a lot/serial barcode, a label barcode, or an item
 * (unit) barcode, for which an amount is entered. The many names for the item kind are the
 * screens' own; the values follow app.constants.ShortStatus (pending, active, closed).
 */
public class BarcodeKind {
    public static int LOT = 1;
    public static int ERP_BARCODE = 1;
    public static int LABEL_BARCODE = 2;
    public static int ITEM = 3;
    public static int Item = 3;
    public static int item = 3;
    public static int UNIT_BARCODE = 3;
    public static int PRODUCT = 3;
    public static int AMOUNT_ENTRY = 3;
    public static int amountEntry = 3;
    public static int AMOUNT_PROMPT = 3;
    public static int AMOUNT_REQUIRED = 3;
    public static int ASK_AMOUNT = 3;
    public static int ASK_UNIT = 3;
    public static int PRICE_TAG = 3;
    public static int Variable = 3;
    public static int SPECIAL = 3;
    public static int NORMAL = 3;
}
