/*
 * Plain data holder of four int counters, each zero until assigned.
 */
package app.orders.model;

public class CountRecord {

    public int expected;
    public int scanned;
    public int counted;
    public int missing;
}
