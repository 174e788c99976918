/*
 * Plain data holder of a stock entry: location, on-hand and reserved amounts.
 */
package app.model;

public class Stock {

    public int id;
    public String location;
    public double onHand;
    public double reserved;
    public String note;

}
