/*
 * Plain data holder of a code, a name and a group.
 */
package app.model;

public class Sku {
    public String code;
    public String name;
    public String group;
}
