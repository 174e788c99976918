package app.orders.enums;

/**
 * The BARCODETYPE the server gives a barcode. 1 (app.constants.ShortMode.single) asks for an
 * amount or a location; the many names for it are the screens' own. The label types are those of
 * a new label's barcode.
 */
public class BarcodeType {
    public static int UNIT = 1;
    public static int standard = 1;
    public static int LOT = 1;
    public static int ITEM = 1;
    public static int PRODUCT = 1;
    public static int Serial = 1;
    public static int Weight = 1;
    public static int PRICED = 1;
    public static int AMOUNT_ENTRY = 1;
    public static int AMOUNT_BASED = 1;
    public static int AMOUNT_OR_LOCATION = 1;
    public static int ASK_AMOUNT = 1;
    public static int ASK_LOCATION = 1;
    public static int LOCATION = 1;
    public static int LOCATION_CHOICE = 1;
    public static int LOCATION_PROMPT = 1;
    public static int WITH_LOCATION = 1;
    public static int locationTracked = 1;

    public static int UNIT_BARCODE = 1;
    public static int LABEL_BARCODE = 2;
}
