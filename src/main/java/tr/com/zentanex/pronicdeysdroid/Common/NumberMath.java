/*
 * Finds a greatest common divisor of two decimals, choosing the method by a cached parameter.
 * Value 1 scales both numbers to integers by a power of ten and runs Euclid's loop. Any other
 * value scales them and tries candidate divisors downward.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import app.constants.ResultCodes;

public class NumberMath {
    public static double gcd(double a, double b) {
        boolean hasDecimal = (ParameterCache.getParameter(ResultCodes.GCD_METHOD_PARAMETER) == 1);
        return hasDecimal ? gcdScaled(a, b) : gcdByMultiple(a, b);
    }

    private static int decimalDigits(double val)
    {
        String[] parts = String.valueOf(val).split("\\."); // ondalık ayırıcı
        return (parts.length == 2) ? parts[1].length() : 0;
    }

    private static int euclidGcd(long a, long b)
    {
        while(a != 0) {
            final long c = a;
            a = b % a;
            b = c;
        }
        return Math.abs((int)b);
    }

    private static double gcdScaled(double first, double second)
    {
        // For example, 0.5 and 0.75 have at most 2 decimals, so the factor is 100; 50 and 75 give
        // 25, and the result is 0.25. A whole number like 2.0 still counts as 1 decimal.
        final int dec = Math.max(decimalDigits(first), decimalDigits(second));
        final int factor = dec > 0 ? (int)Math.pow(10, dec) : 1;
        final long a = Math.round(first * factor);
        final long b = Math.round(second * factor);
        final int gcd = euclidGcd(a, b);
        // A zero GCD, e.g. when both inputs are 0, returns 1.0.
        return (gcd != 0) ? Double.valueOf((double)gcd / factor) : 1.0;
    }

    private static double gcdByMultiple(double a, double b) {
        // For 0.75, "075" parses to 75, so ta is 100. The same inputs then stop at 25 and return
        // 25/100 = 0.25.
        double ta = Double.parseDouble(String.valueOf(a).replace(".", "")) / a;
        double tb = Double.parseDouble(String.valueOf(b).replace(".", "")) / b;
        double ratio = (ta > tb) ? ta : tb;
        double sa = a * ratio, sb = b * ratio;
        double min = (sa < sb) ? sa : sb;
        for (double i = min; i > 0; i--) {
            if ((sa % i == 0) && (sb % i == 0)) {
                return i / ratio;
            }
        }
        return 1.0;
    }
}
