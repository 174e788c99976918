package app.orders.enums;

/**
 * ERP transaction codes (trcode) of the production screens, and the two sides of an item
 * transfer.
 */
public class CheckTypes {
    public static int PRODUCTION_ORDER = 13;
    public static int PPROD_ORDER = 13;
    public static int PLANNED_CONSUME = 12;
    public static int PLANNED_DEPOT_TRANSFER = 25;
    public static int plannedWastage = 11;
    public static int PLANNED_OPERATION = 13;
    public static int consume = 12;
    public static int itemTransfer = 25;
    public static int SALES_RETURN = 3;
    public static int SHIPPING_ESCROW = 8;

    public static int CONSUME = 12;
    public static int PRODUCTION = 13;
    public static int WASTAGE = 11;

    public static int SOURCE = 1;
    public static int TARGET = 2;
}
