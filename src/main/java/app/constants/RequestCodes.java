package app.constants;

public class RequestCodes {
    /**
     * Sparse, distinct values from 1 to 27; skipped numbers have no field.
     */
    public static int code1 = 1;

    public static int code3 = 3;

    public static int code6 = 6;

    public static int code8 = 8;

    public static int code11 = 11;

    public static int code12 = 12;

    public static int code13 = 13;

    public static int code15 = 15;

    public static int code25 = 25;

    public static int code27 = 27;


    /**
     * Request codes by name: every name that starts the same screen has the same value, so the
     * result comes back under the name the caller checks.
     */
    /** Starts AmountDialogActivity. */
    public static int amountDialog = 101;
    public static int AMOUNT_DIALOG = 101;
    public static int AMOUNT_ENTRY = 101;
    /** Starts EnterAmountDialogActivity. */
    public static int enterAmount = 102;
    /** Starts ItemSelectionDialogActivity. */
    public static int itemSelection = 103;
    public static int ITEM_SELECTION = 103;
    /** Starts ItemSelectionWithBarcodeDialogActivity. */
    public static int itemSelectionWithBarcode = 104;
    /** Starts CustomerBarcodeDialogActivity. */
    public static int customerBarcode = 105;
    /** Starts BarcodeDetailDialogActivity. */
    public static int barcodeDetail = 106;
    public static int BARCODE_DETAIL = 106;
    /** Starts ErpTransferExtensionDialogActivity. */
    public static int ERP_TRANSFER_EXTENSION = 107;
    public static int ERP_TRANSFER_EXTENSION_DIALOG = 107;
    /** Starts NewOrderWizardActivity. */
    public static int NEW_ORDER = 108;
    public static int newOrder = 108;
    public static int newOrderWizard = 108;
    public static int wizardRequest = 108;
    /** Opens an order detail screen from its list. */
    public static int orderDetail = 109;
    public static int detail = 109;
    public static int detailRequest = 109;
    public static int orderRequestCode = 109;
    public static int openFromList = 109;
    public static int REFRESH = 109;
    /** Opens an order detail screen for a scanned order. */
    public static int OPEN_ORDER = 110;
    public static int openFromBarcode = 110;
    public static int orderByDemand = 110;
    /** Opens a screen after which the list reloads. */
    public static int refreshRequest = 111;
    public static int orderRefresh = 111;
    public static int detailRefresh = 111;
    /** Starts LocationDialogActivity. */
    public static int locationSelection = 112;
    /** Starts PacketDialogActivity. */
    public static int packetSelection = 113;
    /** Starts StopTransactionActivity. */
    public static int stopTransaction = 114;
    /** Starts VehicleDetailActivity. */
    public static int VEHICLE_DETAIL = 115;
    /** Opens the camera. */
    public static int IMAGE_CAPTURE = 117;
    /** Opens the gallery. */
    public static int IMAGE_PICK = 118;
    /** Opens the camera permission request. */
    public static int CAMERA_PERMISSION = 119;
    /** Opens the price screens. */
    public static int priceRequest = 116;
    /** Starts VehicleListActivity from a detail screen. */
    public static int vehicleList = 120;
    /** Starts SalesPacketSelectionActivity. */
    public static int salesPacketSelection = 121;
}
