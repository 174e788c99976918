/*
 * Plain holder pairing an int id with a name.
 */
package app.orders.model;

public class NamedCode {

    public int id;
    public String name;
}
