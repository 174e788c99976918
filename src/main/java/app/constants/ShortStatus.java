/*
 * Short status values 0 to 3; none has no initializer, so it defaults to 0.
 */
package app.constants;

public class ShortStatus {
        public static short none;
        public static short pending = 1;
        public static short active = 2;
         public static short closed = 3;
}
