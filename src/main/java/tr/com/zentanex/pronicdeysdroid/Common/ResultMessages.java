/*
 * Maps numeric result codes to text: getResultStringId picks an R.string id through a switch, and
 * getResultMessage looks that id up in the given context to return the localized string. Codes not
 * listed fall to one default resource, so every int yields some message.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.content.Context;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Stateless: both methods are static and only read resources, so the class needs no instance.
 */
public class ResultMessages {
    /**
     * Each listed code maps to the resource named after it, e.g. 5 gives R.string.result_5; the
     * switch is a plain lookup with no ranges, so a new code needs its own case and a matching
     * string resource, or it shows the default text.
     */
    public static int getResultStringId(int resultCode){
        switch (resultCode) {
            // The only negative code handled; since a minus sign can't appear in a resource name,
            // its resource is result__1 with a double underscore. Any other negative code, such as
            // -2, goes to the default.
            case -1:
                return R.string.result__1;
            // Codes 1 through 9 run without gaps; the first gap follows at 10.
            case 1:
                return R.string.result_1;
            case 2:
                return R.string.result_2;
            case 3:
                return R.string.result_3;
            case 4:
                return R.string.result_4;
            case 5:
                return R.string.result_5;
            case 6:
                return R.string.result_6;
            case 7:
                return R.string.result_7;
            case 8:
                return R.string.result_8;
            case 9:
                return R.string.result_9;
            // There is no case for 10, so code 10 takes the default message, as does 12 just
            // below.
            case 11:
                return R.string.result_11;
            case 13:
                return R.string.result_13;
            case 14:
                return R.string.result_14;
            case 15:
                return R.string.result_15;
            case 16:
                return R.string.result_16;
            case 17:
                return R.string.result_17;
            case 18:
                return R.string.result_18;
            case 19:
                return R.string.result_19;
            case 20:
                return R.string.result_20;
            case 21:
                return R.string.result_21;
            case 22:
                return R.string.result_22;
            case 23:
                return R.string.result_23;
            case 24:
                return R.string.result_24;
            case 25:
                return R.string.result_25;
            case 26:
                return R.string.result_26;
            case 27:
                return R.string.result_27;
            case 28:
                return R.string.result_28;
            case 29:
                return R.string.result_29;
            case 30:
                return R.string.result_30;
            case 31:
                return R.string.result_31;
            case 32:
                return R.string.result_32;
            case 33:
                return R.string.result_33;
            case 34:
                return R.string.result_34;
            case 35:
                return R.string.result_35;
            case 36:
                return R.string.result_36;
            // 37 is skipped between 36 and 38, and 39 between 38 and 40; both fall to the default.
            case 38:
                return R.string.result_38;
            case 40:
                return R.string.result_40;
            case 41:
                return R.string.result_41;
            case 42:
                return R.string.result_42;
            case 43:
                return R.string.result_43;
            case 44:
                return R.string.result_44;
            case 45:
                return R.string.result_45;
            case 46:
                return R.string.result_46;
            case 47:
                return R.string.result_47;
            case 48:
                return R.string.result_48;
            case 49:
                return R.string.result_49;
            case 50:
                return R.string.result_50;
            case 51:
                return R.string.result_51;
            case 52:
                return R.string.result_52;
            case 53:
                return R.string.result_53;
            case 54:
                return R.string.result_54;
            case 55:
                return R.string.result_55;
            case 56:
                return R.string.result_56;
            case 57:
                return R.string.result_57;
            case 58:
                return R.string.result_58;
            case 59:
                return R.string.result_59;
            case 60:
                return R.string.result_60;
            case 61:
                return R.string.result_61;
            case 62:
                return R.string.result_62;
            case 63:
                return R.string.result_63;
            case 64:
                return R.string.result_64;
            case 65:
                return R.string.result_65;
            case 66:
                return R.string.result_66;
            case 67:
                return R.string.result_67;
            case 68:
                return R.string.result_68;
            case 69:
                return R.string.result_69;
            case 70:
                return R.string.result_70;
            case 71:
                return R.string.result_71;
            case 72:
                return R.string.result_72;
            case 73:
                return R.string.result_73;
            case 74:
                return R.string.result_74;
            case 75:
                return R.string.result_75;
            case 76:
                return R.string.result_76;
            case 77:
                return R.string.result_77;
            case 78:
                return R.string.result_78;
            case 79:
                return R.string.result_79;
            case 80:
                return R.string.result_80;
            case 81:
                return R.string.result_81;
            case 82:
                return R.string.result_82;
            case 83:
                return R.string.result_83;
            case 84:
                return R.string.result_84;
            case 85:
                return R.string.result_85;
            case 86:
                return R.string.result_86;
            // The run jumps from 86 to 90, so 87, 88 and 89 have no message of their own.
            case 90:
                return R.string.result_90;
            case 91:
                return R.string.result_91;
            case 92:
                return R.string.result_92;
            case 93:
                return R.string.result_93;
            case 94:
                return R.string.result_94;
            case 95:
                return R.string.result_95;
            case 96:
                return R.string.result_96;
            case 97:
                return R.string.result_97;
            case 98:
                return R.string.result_98;
            case 99:
                return R.string.result_99;
            // Three-digit codes keep the same naming, e.g. 100 gives R.string.result_100.
            case 100:
                return R.string.result_100;
            case 101:
                return R.string.result_101;
            case 102:
                return R.string.result_102;
            case 103:
                return R.string.result_103;
            case 104:
                return R.string.result_104;
            case 105:
                return R.string.result_105;
            case 106:
                return R.string.result_106;
            case 107:
                return R.string.result_107;
            case 108:
                return R.string.result_108;
            case 109:
                return R.string.result_109;
            case 110:
                return R.string.result_110;
            case 111:
                return R.string.result_111;
            case 112:
                return R.string.result_112;
            case 113:
                return R.string.result_113;
            case 114:
                return R.string.result_114;
            case 115:
                return R.string.result_115;
            case 116:
                return R.string.result_116;
            case 117:
                return R.string.result_117;
            case 118:
                return R.string.result_118;
            case 119:
                return R.string.result_119;
            // 120 is the highest mapped code; 121 and above return the default.
            case 120:
                return R.string.result_120;
            // Catches every code not listed above: 0, 10, 12, 37, 39, 87 to 89, negatives other
            // than -1 and values above 120; e.g. 37 passes every case and returns
            // R.string.result_.
            default:
                return R.string.result_ ;
        }
    }
    /** resultCode a göre bilgi mesajını döndürür */
    public static String getResultMessage(Context context, int resultCode) {
        // The id is resolved on each call through context.getString, so the text follows that
        // context's current locale and configuration.
        return context.getString(getResultStringId(resultCode));
    }
}
