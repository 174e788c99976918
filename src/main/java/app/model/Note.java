package app.model;

/**
 * Plain data holder of a note's id, author and text.
 */
public class Note {

    public int id;
    public String author;
    public String text;
}
