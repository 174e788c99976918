/*
 * A client row; tradeGroupRef is boxed and may be null, unlike logicalRef and paymentRef.
 */
package app.orders.model;

public class ItemInfo2 {

    public int logicalRef;
    public String clientCode;
    public String clientName;
    public int paymentRef;
    public Integer tradeGroupRef;
}
