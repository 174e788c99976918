package app.constants;

public class RequestCodes {
    /**
     * Sparse, distinct values from 1 to 27; skipped numbers have no field.
     */
    public static int code1 = 1;

    public static int code3 = 3;

    public static int code6 = 6;

    public static int code8 = 8;

    public static int code11 = 11;

    public static int code12 = 12;

    public static int code13 = 13;

    public static int code15 = 15;

    public static int code25 = 25;

    public static int code27 = 27;

}
