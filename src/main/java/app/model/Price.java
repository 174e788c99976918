package app.model;

/**
 * Plain holder of a price line; every numeric field is boxed, so unset ones read null.
 */
public class Price {

    public Integer id;
    public String description;
    public Double unitPrice;
    public String currency;
    public Integer minimum;
    public Integer maximum;
    public Integer quantity;
    public String category;
    public Double taxRate;
}
