/*
 * Two distinct int order flags, open 1 and closed 2, held as mutable statics.
 */
package app.constants;

public class OrderFlags {
      public static int open = 1;
      public static int closed = 2;
}
