package app.orders.enums;

/**
 * Request codes by name, with the same values as app.constants.RequestCodes: every name that
 * starts the same screen has the same value.
 */
public class RequestCodes {
    /** Starts AmountDialogActivity. */
    public static int amountDialog = 101;
    public static int AMOUNT = 101;
    public static int AMOUNT_DIALOG = 101;
    /** Starts ItemSelectionDialogActivity. */
    public static int itemSelection = 103;
    public static int ITEM_SELECTION = 103;
    /** Starts CustomerBarcodeDialogActivity. */
    public static int CUSTOMER_BARCODE = 105;
    /** Starts BarcodeDetailDialogActivity. */
    public static int BARCODE_DETAIL = 106;
    /** Starts ErpTransferExtensionDialogActivity. */
    public static int erpTransferExtension = 107;
    public static int ERP_TRANSFER = 107;
    /** Starts NewOrderWizardActivity. */
    public static int NEW_ORDER = 108;
    /** Opens an order detail screen from its list. */
    public static int ORDER_DETAIL = 109;
    public static int DETAIL = 109;
    public static int detail = 109;
    public static int PICK_ORDER = 109;
    /** Opens a screen after which the list reloads. */
    public static int RELOAD_ON_RETURN = 111;
    /** Starts LocationDialogActivity. */
    public static int LOCATION_DIALOG = 112;
    /** Opens the price screens. */
    public static int priceRequest = 116;
}
