package app.orders.enums;

/**
 * Values of the rota's read-method parameter: each scan is looked up first, or a button checks
 * the location and EAN.
 */
public class PickingMode {
    public static int BARCODE_LOOKUP = 1;
    public static int LOCATION_CHECK = 2;
}
