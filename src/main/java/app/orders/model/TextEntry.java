/*
 * Plain holder of a name, its code and an int logical ref.
 */
package app.orders.model;

public class TextEntry {

    public String name;
    public int logicalRef;
    public String code;
}
