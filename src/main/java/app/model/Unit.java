/*
 * Plain data holder pairing an id with a symbol.
 */
package app.model;

public class Unit {
    public int id;
    public String symbol;
}
