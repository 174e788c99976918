/*
 * A unit of an item's unit set as order/itemunitlist gives it: the unit code and factors, plus the
 * unit's dimensions, which a new label starts from.
 */
package app.orders.model;

public class UnitInfo extends UnitCodeInfo {

    public double width;
    public double length;
    public double height;
    public double area;
    public double volume;
    public double weight;
}
