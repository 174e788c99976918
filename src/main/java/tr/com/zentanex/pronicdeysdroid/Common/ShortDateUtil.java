/*
 * Formats a Date as six-digit yyMMdd text and parses such text back, each direction using its own
 * SimpleDateFormat created on first use and kept in a static field.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShortDateUtil {
    private static String shortDatePattern = "yyMMdd";
    private static DateFormat shortDateFormatter;
    private static SimpleDateFormat shortDateParser;
    /** Date ı formatlayarak verir */
    public static String format(Date date) {
        if (shortDateFormatter == null)
            shortDateFormatter = new SimpleDateFormat(shortDatePattern);
        return shortDateFormatter.format(date);
    }
    /** String tarih bilgisini date a dönüştürür. */
    public static Date parse(String string) throws ParseException {
        // A ParseException from bad input reaches the caller instead of being turned into null.
        if (shortDateParser == null)
            shortDateParser = new SimpleDateFormat(shortDatePattern);
        return shortDateParser.parse(string);
    }
}
