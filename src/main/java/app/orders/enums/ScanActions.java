/*
 * Groups three static short values, 1 to 3, readable and assignable from any code.
 */
package app.orders.enums;

public class ScanActions {

    public static short first = 1;
    public static short second = 2;
    public static short third = 3;

}
