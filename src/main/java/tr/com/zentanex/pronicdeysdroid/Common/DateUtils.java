/*
 * Converts between Date and yyyy-MM-dd text using two SimpleDateFormat instances that are created
 * on first use and then shared by every caller. The two-argument parseDate instead builds a new
 * formatter for its given pattern on each call.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private static SimpleDateFormat parser, outputFormatter;
    private static String datePattern = "yyyy-MM-dd";

    public static String formatDate(Date input) {
        if (outputFormatter == null) outputFormatter = new SimpleDateFormat(datePattern);
        return outputFormatter.format(input);
    }

    public static Date parseDate(String input) throws ParseException {
        if (parser == null) parser = new SimpleDateFormat(datePattern);
        return parser.parse(input);
    }

    public static Date parseDate(String input, String dateFormat) throws ParseException {
        return new SimpleDateFormat(dateFormat).parse(input);
    }
}
