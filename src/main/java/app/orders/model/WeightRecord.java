/*
 * Plain holder of a label with a primitive double weight, zero by default.
 */
package app.orders.model;

public class WeightRecord {

    public String label;
    public double weight;
}
