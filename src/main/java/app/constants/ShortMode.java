/*
 * Short mode values; unset has no initializer, so it defaults to 0.
 */
package app.constants;

public class ShortMode {
     public static short unset;
     public static short single = 1;
     public static short batch = 2;
}
