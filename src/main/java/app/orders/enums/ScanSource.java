/*
 * Enum of four scan sources with nothing beyond the built-in name and ordinal.
 */
package app.orders.enums;

public enum ScanSource {
    Barcode(0),
    LocationBarcode(1),
    LocationControl(2),
    ButtonBarcodeReadingMethodEANControlMode(3);

    ScanSource(int value) {}
}
