/*
 * Two int flag values, enabled 2 and visible 9, held as mutable statics.
 */
package app.constants;

public class Flags {
        public static int enabled = 2;

         public static int visible = 9;
}
