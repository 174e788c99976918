/*
 * Plain key-value holder; value is an Object, so readers must cast it.
 */
package app.orders.model;

public class ConfigEntry {

    public String key;
    public Object value;
    public boolean enabled;
}
