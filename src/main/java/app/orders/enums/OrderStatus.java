package app.orders.enums;

/**
 * The status a detail screen sends when it completes its order.
 */
public class OrderStatus {
    public static int COMPLETED = 2;
    public static int completed = 2;
    public static int COMPLETE = 2;
    public static int STATUS = 2;
    public static int code = 2;
}
