/*
 * Enum in which getName returns the string given to each constant, here identical to the
 * constant's own name.
 */
package app.orders.enums;

public enum ScannerVendor {
    None("None"),
    Honeywell("Honeywell"),
    Newland("Newland"),
    M3("M3");

    private final String name;
    ScannerVendor(String value) {
        this.name = value;
    }
    public String getName() {
        return name;
    }
}
