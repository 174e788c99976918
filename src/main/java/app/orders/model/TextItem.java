/*
 * Plain holder of a body, a title and an int id.
 */
package app.orders.model;

public class TextItem {

    public String body;
    public String title;
    public int id;
}
