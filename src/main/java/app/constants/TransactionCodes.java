package app.constants;

/**
 * The trcode sent when a transaction has none of its own.
 */
public class TransactionCodes {
    public static int undefined = 0;
}
