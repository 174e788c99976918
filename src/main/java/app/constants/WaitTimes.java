/*
 * Five increasing int delay values, 0, 1, 2, 5 and 13, held as mutable statics.
 */
package app.constants;

public class WaitTimes {

    public static int noDelay = 0;
    public static int shortDelay = 1;
    public static int mediumDelay = 2;
    public static int longDelay = 5;
    public static int timeoutDelay = 13;


}
