package app.orders.core.common.enums;

/**
 * Values of the client-type parameter.
 */
public class ClientTypes {
    public static int DEFAULT = 0;
}
