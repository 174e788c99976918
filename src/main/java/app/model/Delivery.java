package app.model;

/**
 * Latitude and longitude are primitives, so an unset position reads as 0, 0.
 */
public class Delivery {

    public int id;
    public String code;
    public String address;
    public String city;
    public double latitude;
    public double longitude;
    public boolean signed;
}
