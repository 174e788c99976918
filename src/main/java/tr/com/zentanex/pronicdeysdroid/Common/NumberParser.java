package tr.com.zentanex.pronicdeysdroid.Common;

/**
 * Reads the amounts typed on the screens. A comma is accepted as the decimal separator, so "1,5"
 * is 1.5; text that is not a number gives NaN.
 */
public class NumberParser {

    public static double parseDouble(String value) {
        try {
            return Double.valueOf(value.replace(',', '.'));
        } catch (Exception ex) {
            return Double.NaN;
        }
    }

    public static double parse(String value) {
        return parseDouble(value);
    }
}
