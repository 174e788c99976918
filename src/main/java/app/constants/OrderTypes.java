package app.constants;

/**
 * purchase is the trcode of a purchase order; the others are the module ids the login returns,
 * one main screen tab each.
 */
public class OrderTypes {
    public static int purchase = 1;

    public static final int BUYING = 1;
    public static final int SALES = 2;
    public static final int PRODUCTION = 3;
    public static final int GENERAL = 4;
    public static final int PLANNED_PRODUCTION = 5;
}
