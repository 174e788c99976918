/*
 * The server's reply as ApiClient reads it: Result, Data and Message. Data is an Object, so
 * readers must cast it.
 */
package app.orders.model;

public class ConfigEntry {

    public String message;
    public Object data;
    public boolean success;
}
