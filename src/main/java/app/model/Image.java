package app.model;

/**
 * Assigning data keeps a reference to the same array, not a copy.
 */
public class Image {

    public int id;
    public byte[] data;

}
