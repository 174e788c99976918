package app.constants;

/**
 * The ERP's in/out code (iocode) of a transaction.
 */
public class InOut {
    public static int in = 1;
}
