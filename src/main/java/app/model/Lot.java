package app.model;

/**
 * Plain holder of a reference and the name or code shown for it.
 */
public class Lot {

    public int id;
    public String name;
}
