/*
 * Plain holder of a text, its hint and an int id.
 */
package app.orders.model;

public class TextEntry {

    public String text;
    public int id;
    public String hint;
}
