/*
 * Plain data holder; groupId is boxed and may be null, unlike code and quantity.
 */
package app.orders.model;

public class ItemInfo2 {

    public int code;
    public String name;
    public String description;
    public int quantity;
    public Integer groupId;
}
