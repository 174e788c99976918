package app.orders.enums;

/**
 * Label design types, sent as the type of order/labeldesignlist: one per label kind, and one for
 * items with variants.
 */
public class LabelType {
    public static final int SALES = 1;
    public static final int SALES_VARIANT = 2;
    public static final int BUYING = 3;
    public static final int BUYING_VARIANT = 4;
    public static final int EAN = 5;
    public static final int EAN_VARIANT = 6;
    public static final int ITEM = 7;
    public static final int VARIANT = 8;
    public static final int BASIC_ITEM = 9;
    public static final int BASIC_VARIANT = 10;
    public static final int COMPLEX_ITEM = 11;
    public static final int COMPLEX_VARIANT = 12;
    public static final int EXTENDED_ITEM = 13;
    public static final int EXTENDED_VARIANT = 14;
}
