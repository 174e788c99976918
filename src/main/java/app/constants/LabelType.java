package app.constants;

/**
 * Declaration order fixes ordinal() and the order returned by values().
 */
public enum LabelType {
        General(0),
        Packet(1),
        GS1128(2),
        SerialLot(3);

        LabelType(int i) {
        }
}
