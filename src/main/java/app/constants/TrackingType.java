/*
 * Tracking kinds, each storing an int code, returned by getCode, that equals its ordinal.
 */
package app.constants;

public enum TrackingType {

    Unknown(0),
    SerialNumber   (1),
    LotNumber    (2),
    EAN (3);

    private final int code;

    TrackingType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
