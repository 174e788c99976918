/*
 * Three scan modes; the constructor discards its number, so ordinal() 0 to 2 identifies each mode.
 */
package app.constants;

public enum  ScanMode {
    Barcode(0),
    LocationBarcode(1),
    LocationControl(2);

    ScanMode(int i) {
    }
}
