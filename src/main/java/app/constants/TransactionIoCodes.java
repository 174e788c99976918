package app.constants;

/**
 * The iocode sent when a transaction has none of its own.
 */
public class TransactionIoCodes {
    public static int undefined = 0;
}
