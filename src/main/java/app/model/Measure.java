package app.model;

/**
 * Plain holder of an id and unit with boxed, nullable minimum and maximum.
 */
public class Measure {

    public Integer id;
    public String unit;
    public Integer minimum;
    public Integer maximum;

}
