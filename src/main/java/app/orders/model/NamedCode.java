/*
 * Plain holder pairing an int ref with a name.
 */
package app.orders.model;

public class NamedCode {

    public int ref;
    public String name;
}
