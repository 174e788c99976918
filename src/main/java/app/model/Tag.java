package app.model;

/**
 * Plain holder; weight reads 0.0 and active false when unset.
 */
public class Tag {

    public String name;
    public String color;
    public boolean active;
    public double weight;

}
