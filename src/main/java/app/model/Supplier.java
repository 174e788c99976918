/*
 * Plain data holder of an id, a name and a contact.
 */
package app.model;

public class Supplier {

    public int id;
    public String name;
    public String contact;
}
