/*
 * Four barcode modes; the constructor discards its number, so ordinal() 0 to 3 identifies each
 * mode.
 */
package app.orders.enums;

public enum BarcodeMode {
        General(0),
        Packet(1),
        GS1128(2),
        SerialLot(3);

        BarcodeMode(int i) {
        }
}
