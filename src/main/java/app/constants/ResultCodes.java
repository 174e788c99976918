/*
 * Int codes come in two blocks. The letter codes A to Z each have a base code and a 0 variant, and
 * in the UL codes UA to UZ only UA to UF have a 0 variant. No two fields within these blocks share
 * a value. The named parameters that follow reuse block values, so several names can resolve to
 * one code. Every field is a mutable static, so an assignment at runtime changes the value for
 * every reader.
 */
package app.constants;

public class ResultCodes {
    //region Letter Codes
    public static int codeA = 9;
    /**
     * A base code and its 0 variant are not a fixed distance apart: A is 9 while A0 is 152, and H
     * is 16 while H0 is 53.
     */
    public static int codeA0 = 152;
    public static int codeB = 10;
    public static int codeB0 = 153;
    public static int codeC = 11;
    public static int codeC0 = 154;
    public static int codeD = 12;
    public static int codeD0 = 155;
    public static int codeE = 13;
    public static int codeE0 = 156;
    public static int codeF = 14;
    public static int codeF0 = 157;
    public static int codeG = 15;
    public static int codeG0 = 158;
    public static int codeH = 16;
    /**
     * codeH0 (53) is also the value of the four GS1-128 aliases below.
     */
    public static int codeH0 = 53;
    public static int codeI = 31;
    public static int codeI0 = 266;
    public static int codeJ = 221;
    public static int codeJ0 = 162;
    public static int codeK = 17;
    public static int codeK0 = 163;
    public static int codeL = 18;
    public static int codeL0 = 235;
    public static int codeM = 19;
    public static int codeM0 = 176;
    public static int codeN = 20;
    public static int codeN0 = 170;
    public static int codeO = 21;
    public static int codeO0 = 223;
    public static int codeP = 22;
    public static int codeP0 = 228;
    public static int codeQ = 23;
    public static int codeQ0 = 231;
    public static int codeR = 24;
    public static int codeR0 = 232;
    /**
     * codeS (135) has the same value as AMOUNT_REQUIRED.
     */
    public static int codeS = 135;
    public static int codeS0 = 301;
    public static int codeT = 310;
    public static int codeT0 = 302;
    public static int codeU = 57;
    public static int codeU0 = 327;
    public static int codeV = 58;
    public static int codeV0 = 256;
    public static int codeW = 59;
    public static int codeW0 = 257;
    public static int codeX = 218;
    public static int codeX0 = 258;
    public static int codeY = 92;
    public static int codeY0 = 259;
    public static int codeZ = 93;
    public static int codeZ0 = 260;
    //endregion

    //region UL Codes
    public static int codeUA = 94;
    /**
     * UL base codes run 94 to 99 for UA to UF, then 199 to 213 for UG to UO, then 100 to 108 for
     * UP to UX, so their alphabetical order is not their numeric order.
     */
    public static int codeUA0 = 262;
    public static int codeUB = 95;
    public static int codeUB0 = 263;
    public static int codeUC = 96;
    public static int codeUC0 = 264;
    public static int codeUD = 97;
    public static int codeUD0 = 274;
    public static int codeUE = 98;
    public static int codeUE0 = 299;
    public static int codeUF = 99;
    public static int codeUF0 = 312;
    public static int codeUG = 199;
    public static int codeUH = 200;
    public static int codeUI = 201;
    public static int codeUJ = 202;
    public static int codeUK = 204;
    public static int codeUL = 205;
    public static int codeUM = 206;
    public static int codeUN = 207;
    public static int codeUO = 213;
    public static int codeUP = 100;
    public static int codeUQ = 101;
    public static int codeUR = 102;
    public static int codeUS = 103;
    public static int codeUT = 104;
    public static int codeUU = 105;
    public static int codeUV = 106;
    public static int codeUW = 107;
    public static int codeUX = 108;
    /**
     * codeUY and codeUZ (150 and 151) sit just below codeA0 (152); these three equal
     * AMOUNT_SETTING, EDIT_END_DATE and EDIT_START_DATE.
     */
    public static int codeUY = 150;
    public static int codeUZ = 151;
    //endregion

    /**
     * Parameters read by name, each one of the PARAMETERREF values above (see KeyCodes for the
     * keys shared by name).
     */
    public static int useGs1128 = 53;
    /**
     * These are four separate fields holding 53, so reassigning one leaves the other three
     * unchanged.
     */
    public static int GS1128_MODE = 53;
    public static int GS1_ENABLED = 53;
    public static int gs1Parameter = 53;
    public static int AMOUNT_COLUMN_BOLD = 108;
    public static int AMOUNT_REQUIRED = 135;
    /**
     * The values 150 to 158 map one to one onto codeUY, codeUZ and codeA0 to codeG0.
     */
    public static int AMOUNT_SETTING = 150;
    public static int EDIT_END_DATE = 151;
    public static int EDIT_START_DATE = 152;
    public static int EDIT_WITHOUT_OCCUPATION = 153;
    public static int GCD_METHOD_PARAMETER = 154;
    public static int barcodeLookupParameter = 155;
    public static int depotTransferDocumentKind = 156;
    public static int depotTransferModuleType = 157;
    public static int documentKindParameter = 158;
    /**
     * moduleTypeParameter (162) and moduleTypeParam (163) differ by one and equal codeJ0 and
     * codeK0, so the two names cannot be swapped.
     */
    public static int moduleTypeParameter = 162;
    public static int moduleTypeParam = 163;
    public static int listModeCode = 170;
    public static int trCodeParamCode = 176;
    /**
     * The values 199 and 200 match codeUG and codeUH.
     */
    public static int locationFeedingNewOrder = 199;
    public static int userRoleParameter = 200;

    /** Result of a counting detail screen: Activity.RESULT_OK. */
    public static int orderDetail = -1;
}
