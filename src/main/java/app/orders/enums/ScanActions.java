/*
 * Groups three static short values, 1 to 3, readable and assignable from any code.
 */
package app.orders.enums;

public class ScanActions {

    public static short SERIAL_LOT_SALES = 1;
    public static short SERIAL_LOT_BUYING = 2;
    public static short EAN = 3;

}
