package app.model;

/**
 * Plain data holder for a labelled count of total, done and failed entries.
 */
public class Counter {

    public String label;
    public int total;
    public int done;
    public int failed;

}
