package app.model;

/**
 * Plain data holder of a labelled pallet with counts, load, code and place.
 */
public class Pallet {

    public String label;
    public int count;
    public int rows;
    public double load;
    public String code;
    public String place;
}
