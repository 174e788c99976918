/*
 * Plain holder of a description, a code and an int ref.
 */
package app.orders.model;

public class TextItem {

    public String description;
    public String code;
    public int ref;
}
