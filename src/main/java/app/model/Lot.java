package app.model;

/**
 * Plain holder; number is a String, so leading zeros are kept.
 */
public class Lot {

    public int id;
    public String number;
}
