package app.core.shared.orders.enums;

/**
 * Status of a quick production's sub lines when it is completed: with or without the items the
 * terminal may read.
 */
public class SubStatus {
    public static int WITHOUT_STC_ITEMS = 0;
    public static int WITH_STC_ITEMS = 1;
}
