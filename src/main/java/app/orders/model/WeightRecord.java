/*
 * Plain holder of a name with a primitive double amount, zero by default.
 */
package app.orders.model;

public class WeightRecord {

    public String name;
    public double amount;
}
