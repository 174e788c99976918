package app.model;

/**
 * The server's reply: Result, Data and Message. Data is typed Object, so readers must check its
 * runtime type before casting.
 */
public class Setting {
    public String message;
    public Object data;
    public boolean success;
}
