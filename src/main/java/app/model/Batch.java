/*
 * Plain data holder with an id, code, name and size, without behaviour.
 */
package app.model;

public class Batch {
    public int id;
    public String code;
    public String name;
    public int size;
}
