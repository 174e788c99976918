/*
 * Two-valued enum, Main and Sub, with no attached data.
 */
package app.orders.enums;

public enum ScanMode {
    Main,
    Sub
}
