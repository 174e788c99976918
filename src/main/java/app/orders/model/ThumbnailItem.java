package app.orders.model;

/**
 * Assigning imageBytes keeps a reference to the same array, not a copy.
 */
public class ThumbnailItem {

    public int id;
    public byte[] imageBytes;

}
