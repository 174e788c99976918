package app.constants;

/**
 * Result codes of the screens. Every screen that finishes with a result it wants handled returns
 * Activity.RESULT_OK (-1), whatever name the caller checks it under; going back gives
 * Activity.RESULT_CANCELED (0).
 */
public class ResultCodes2 {
    public static int ok = -1;
    public static int OK = -1;
    public static int SELECTED = -1;
    public static int success = -1;
    public static int SUCCESS = -1;
    public static int RESULT_OK = -1;
    public static int RESULT_SAVED = -1;
    public static int created = -1;
    public static int orderCreated = -1;
    public static int newOrderCreated = -1;
    public static int packetSelected = -1;
    public static int priceSelected = -1;
    public static int stopped = -1;
    public static int statusChanged = -1;
    public static int orderUpdated = -1;
    public static int orderDetailDone = -1;
    public static int CANCELED = 0;
    public static int cancelled = 0;
}
