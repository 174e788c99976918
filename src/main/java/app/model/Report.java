package app.model;

import org.json.JSONObject;

/**
 * Extra carries JSON beyond the fixed fields and stays null until set.
 */
public class Report {

    public int id;
    public String title;
    public String author;
    public String generator;
    public Integer pageNumber;
    public int columns;
    public int rows;
    public Double width;
    public Double height;
    public int scale;
    public Double top;
    public Double bottom;
    public int margin;
    public JSONObject extra;

}
