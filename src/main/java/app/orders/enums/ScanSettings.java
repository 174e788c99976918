/*
 * Groups two static int values, 1 and 4, readable and assignable from any code.
 */
package app.orders.enums;

public class ScanSettings {

    public static int first = 1;
    public static int second = 4;

    /** The iocodes the lists send by name: 1 in, 4 out. */
    public static int RETURN = 1;
    public static int DEFAULT = 1;
    public static int ESCROW = 4;
    public static int ioCode = 4;
}
