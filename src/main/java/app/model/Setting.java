package app.model;

/**
 * Value is typed Object, so readers must check its runtime type before casting.
 */
public class Setting {
    public String key;
    public Object value;
    public boolean enabled;
}
