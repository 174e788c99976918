/*
 * Holds fixed int values under letter names in four groups: upper, upper with a 0 suffix, lower,
 * and lower with a 0 suffix. The fields are static but not final, so any code can read or reassign
 * them without an instance. No value is derived from another, so each can be changed
 * independently, and no two fields in the class share a value.
 */
package app.orders.enums;

public class KeyCodes {

    public static int keyUpperA = 92;
    public static int keyUpperB = 93;
    public static int keyUpperC = 94;
    public static int keyUpperD = 95;
    public static int keyUpperE = 96;
    public static int keyUpperF = 97;
    public static int keyUpperG = 98;
    public static int keyUpperH = 99;
    public static int keyUpperI = 199;
    public static int keyUpperJ = 200;
    public static int keyUpperK = 201;
    public static int keyUpperL = 202;
    public static int keyUpperM = 204;
    public static int keyUpperN = 205;
    public static int keyUpperO = 206;
    public static int keyUpperP = 207;
    public static int keyUpperQ = 213;
    public static int keyUpperR = 100;
    public static int keyUpperS = 101;
    public static int keyUpperT = 102;
    public static int keyUpperU = 103;
    public static int keyUpperV = 104;
    public static int keyUpperW = 105;
    public static int keyUpperX = 106;
    public static int keyUpperY = 107;
    public static int keyUpperZ = 108;

    /**
     * This group ends at R0, and its values follow no numeric order, ranging from 256 up to 380.
     */
    public static int keyUpperA0 = 337;
    public static int keyUpperB0 = 256;
    public static int keyUpperC0 = 257;
    public static int keyUpperD0 = 258;
    public static int keyUpperE0 = 259;
    public static int keyUpperF0 = 260;
    public static int keyUpperG0 = 262;
    public static int keyUpperH0 = 263;
    public static int keyUpperI0 = 264;
    public static int keyUpperJ0 = 274;
    public static int keyUpperK0 = 307;
    public static int keyUpperL0 = 312;
    public static int keyUpperM0 = 338;
    public static int keyUpperN0 = 347;
    public static int keyUpperO0 = 299;
    public static int keyUpperP0 = 373;
    public static int keyUpperQ0 = 342;
    public static int keyUpperR0 = 380;

    /**
     * A to H run from 9 to 16 and K to R from 17 to 24, while W to Y are 57 to 59; I, J, S to V
     * and Z break the sequence.
     */
    public static int keyLowerA = 9;
    public static int keyLowerB = 10;
    public static int keyLowerC = 11;
    public static int keyLowerD = 12;
    public static int keyLowerE = 13;
    public static int keyLowerF = 14;
    public static int keyLowerG = 15;
    public static int keyLowerH = 16;
    public static int keyLowerI = 31;
    public static int keyLowerJ = 221;
    public static int keyLowerK = 17;
    public static int keyLowerL = 18;
    public static int keyLowerM = 19;
    public static int keyLowerN = 20;
    public static int keyLowerO = 21;
    public static int keyLowerP = 22;
    public static int keyLowerQ = 23;
    public static int keyLowerR = 24;
    public static int keyLowerS = 135;
    public static int keyLowerT = 310;
    public static int keyLowerU = 364;
    public static int keyLowerV = 376;
    public static int keyLowerW = 57;
    public static int keyLowerX = 58;
    public static int keyLowerY = 59;
    public static int keyLowerZ = 218;

    /**
     * A0 to I0 run from 150 to 158; the rest, through Z0, are scattered between 53 and 379, so a
     * value cannot be inferred from its letter.
     */
    public static int keyLowerA0 = 150;
    public static int keyLowerB0 = 151;
    public static int keyLowerC0 = 152;
    public static int keyLowerD0 = 153;
    public static int keyLowerE0 = 154;
    public static int keyLowerF0 = 155;
    public static int keyLowerG0 = 156;
    public static int keyLowerH0 = 157;
    public static int keyLowerI0 = 158;
    public static int keyLowerJ0 = 369;
    public static int keyLowerK0 = 379;
    public static int keyLowerL0 = 53;
    public static int keyLowerM0 = 266;
    public static int keyLowerN0 = 162;
    public static int keyLowerO0 = 163;
    public static int keyLowerP0 = 235;
    public static int keyLowerQ0 = 176;
    public static int keyLowerR0 = 170;
    public static int keyLowerS0 = 223;
    public static int keyLowerT0 = 228;
    public static int keyLowerU0 = 231;
    public static int keyLowerV0 = 232;
    public static int keyLowerW0 = 301;
    public static int keyLowerX0 = 302;
    public static int keyLowerY0 = 327;
    public static int keyLowerZ0 = 336;

    /**
     * The parameters the screens read by name. The server's numbers for these names are not in
     * the code, so each takes one of the PARAMETERREF values above; names that read the same
     * parameter share a value.
     */
    public static int PRINT_ON_COMPLETE = 9;
    public static int printOnCompleteKey = 9;
    public static int PRINT_ENABLED = 10;
    public static int printEnabledKey = 10;
    public static int CONTROL_PRINT = 11;
    public static int salesControlPrint = 12;
    public static int bulkSalesControl = 13;
    public static int printOption = 14;
    public static int USE_SPECODE = 15;
    public static int USE_SPECODE_SETTING = 15;
    public static int SHOW_ENTER_AMOUNT = 16;
    public static int SHOW_ENTER_AMOUNT_SETTING = 16;
    public static int CAN_EXCEED_AMOUNT = 17;
    public static int EXCEED_AMOUNT_SETTING = 17;
    public static int AMOUNT_CHECK = 17;
    public static int SORT_ENABLED = 18;
    public static int sortEnabledKey = 18;
    public static int ERP_TRANSFER_EXTENSION_VALUE_ENTRY = 18;
    public static int COMPLETE_PARAMETER = 19;
    public static int PARAMETER = 19;
    public static int PARAMETER_REF = 19;
    public static int parameterKey = 19;
    public static int WASTAGE_ORDER = 20;
    public static int DEPOT_TRANSFER_ORDER = 21;
    public static int CONSUME_ORDER = 22;
    public static int QUICK_PRODUCTION_ORDER = 23;
    public static int QUICK_SALES_ORDER = 24;
    public static int SALES_RETURN_ORDER = 31;
    public static int Gs1128 = 53;
    public static int GS1_128_ENABLED = 53;
    public static int GS1128_ENABLED = 53;
    public static int gs1128Barcode = 53;
    public static int GS1128_BARCODE_MODE = 53;
    public static int FEFO_MODE = 57;
    public static int orderRotaReadMethod = 57;
    public static int FEFO_MODE_ALT = 58;
    public static int reservedBarcodeReadMethod = 58;
    public static int LOCATION_CONTROL = 59;
    public static int orderRotaLocationControl = 59;
    public static int LOCATION_CONTROL_ALT = 92;
    public static int reservedLocationControl = 92;
    public static int EAN_CONTROL = 93;
    public static int orderRotaEanControl = 93;
    public static int EAN_CONTROL_ALT = 94;
    public static int reservedEanControl = 94;
    public static int PARTIAL_ENABLED_ALT = 95;
    public static int reservedPartialAmount = 95;
    public static int HARDWARE_SCANNER_MODE = 96;
    public static int LIST_SETTING = 97;
    public static int SHOW_LOCATION_LIST = 98;
    public static int STOP_ALLOWED = 99;
    public static int TRACKED_LABEL_MODE = 100;
    public static int VIEW_MODE = 101;
    public static int CLIENT_TYPE = 102;
    public static int WAREHOUSES_BY_BRANCH = 103;
    public static int COMPLETE_WITHOUT_CONFIRM = 104;
    public static int consumeOrders = 105;
    public static int labelMode = 106;
    public static int listModeKey = 107;
}
