/*
 * Plain data holder of a numeric value and its unit.
 */
package app.model;

public class Weight {

    public double value;
    public String unit;
}
