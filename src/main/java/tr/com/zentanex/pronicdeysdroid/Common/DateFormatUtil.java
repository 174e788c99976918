package tr.com.zentanex.pronicdeysdroid.Common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date üzerinde yapılacak formatlama işlemlerini gerçekleştiren ortak sınıf.
 * */
public class DateFormatUtil {
    /**
     * Two-digit day, two-digit month and four-digit year, separated by dots.
     */
    private static String dateFormatPattern = "dd.MM.yyyy";
    private static DateFormat dateFormatter;
    private static SimpleDateFormat dateParser;
    /** Date ı formatlayarak verir */
    public static String format(Date date) {
        if (dateFormatter == null)
            dateFormatter = new SimpleDateFormat(dateFormatPattern);
        return dateFormatter.format(date);
    }
    /** Date ı verilen formatla formatlayarak verir */
    public static String format(Date date, String customFormatPattern) {
        return new SimpleDateFormat(customFormatPattern).format(date);
    }
    /** String tarih bilgisini date a dönüştürür. */
    public static Date parse(String string) {
        // Created on first use and shared by all callers. SimpleDateFormat keeps internal state,
        // so it must be used from one thread at a time.
        if (dateParser == null)
            dateParser = new SimpleDateFormat(dateFormatPattern);
        // Unparsable input prints the stack trace and returns null, so callers must check for
        // null.
        try {
            return dateParser.parse(string);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
