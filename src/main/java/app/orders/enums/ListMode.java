package app.orders.enums;

/**
 * The default list mode.
 */
public class ListMode {
    public static int DEFAULT = 0;
    public static int defaultMode = 0;
}
