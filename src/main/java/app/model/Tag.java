package app.model;

/**
 * Plain holder; amount reads 0.0 and blocked false when unset.
 */
public class Tag {

    public String name;
    public String unitCode;
    public boolean blocked;
    public double amount;

}
