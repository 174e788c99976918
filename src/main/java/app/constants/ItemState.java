/*
 * Three short item states numbered 1 to 3, held as mutable statics.
 */
package app.constants;

public class ItemState {
    public static short open = 1;
    public static short locked = 2;
    public static short done = 3;
}
