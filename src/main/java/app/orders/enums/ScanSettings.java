/*
 * Groups two static int values, 1 and 4, readable and assignable from any code.
 */
package app.orders.enums;

public class ScanSettings {

    public static int first = 1;
    public static int second = 4;
}
