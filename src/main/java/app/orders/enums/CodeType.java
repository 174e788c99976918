/*
 * Labels which field a StockItem code came from, each label with a fixed int value.
 */
package app.orders.enums;

public enum CodeType {
    Unknown(0),
    SerialNumber(1),
    LotNumber(2),
    EAN(3);

    private final int value;
    CodeType(int value) {
        this.value = value;
    }
    public int getValue() { return value; }
}
