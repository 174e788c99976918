/*
 * Two int bounds, a minimum of 1 and a maximum of 2, held as mutable statics.
 */
package app.constants;

public class Limits {
        public static int minValue = 1;
        public static int maxValue = 2;
}
