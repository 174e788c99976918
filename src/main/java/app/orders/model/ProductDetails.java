/*
 * Plain product holder; taxable, active and cost are boxed and can be null, unlike price and the
 * int fields.
 */
package app.orders.model;

public class ProductDetails {

    public int id;
    public String brand;
    public String category;
    public String sku;
    public Boolean taxable;
    public double price;
    public Double cost;
    public int quantity;
    public Boolean active;
    public int minStock;
    public int maxStock;
}
