/*
 * Formats and parses dates as year-month-day text. The first call in each direction creates a
 * SimpleDateFormat and keeps it in a static field for later calls, while parseWithPattern builds a
 * new one on every call.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    private static String pattern = "yyyy-MM-dd";
    private static SimpleDateFormat parser;
    private static DateFormat formatter;

    public static String format(Date date) {
        if (formatter == null)
            formatter = new SimpleDateFormat(pattern);

        return formatter.format(date);
    }

    public static Date parse(String date) throws ParseException {
        if (parser == null)
            parser = new SimpleDateFormat(pattern);

        return parser.parse(date);
    }

    public static Date parseWithPattern(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(date);
    }

}
