/*
 * Groups three static short values, 0 to 2, readable and assignable from any code.
 */
package app.orders.enums;

public class ScanModes {

    public static short first = 0;
    public static short second = 1;
    public static short third = 2;

}
