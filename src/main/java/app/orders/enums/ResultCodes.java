package app.orders.enums;

/**
 * Result codes of the screens, as in app.constants.ResultCodes2: every result a caller handles is
 * Activity.RESULT_OK (-1).
 */
public class ResultCodes {
    public static int OK = -1;
    public static int ok = -1;
    public static int okResult = -1;
    public static int SUCCESS = -1;
    public static int RESULT_OK = -1;
    public static int WIZARD_OK = -1;
    public static int PACKET_OK = -1;
    public static int ORDER_CREATED = -1;
    public static int AMOUNT_OK = -1;
    public static int PRICE_SELECTED = -1;
    public static int ITEM_SELECTED = -1;
    public static int COMPLETED = -1;
    public static int completed = -1;
    public static int ORDER_COMPLETED = -1;
    public static int ORDER_CHANGED = -1;
}
