package app.model;

/**
 * Text and numeric bounds are separate fields; nothing here keeps them in step.
 */
public class Range {

    public String startText;
    public String endText;

    public int start;
    public int end;
    public int first;
    public int last;
    public int stepCount;
    public int limit;
}
