package app.orders.enums;

/**
 * Values of a list's mode parameter: list only, list with new orders, or with details.
 */
public class ViewModes {
    public static int LIST = 0;
    public static int CREATE = 1;
    public static int DETAIL = 2;
    public static int FULL = 3;
}
