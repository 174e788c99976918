/*
 * Scanner brands, each carrying a label identical to its constant name, returned by getLabel.
 */
package app.constants;

public enum ScannerBrand {
    None("None"),
    Honeywell("Honeywell"),
    Newland("Newland"),
    M3("M3");

    private final String label;

    ScannerBrand(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
