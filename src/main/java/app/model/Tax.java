/*
 * Plain holder of a tax entry; amount, included and exempt may be null.
 */
package app.model;

public class Tax {

    public int id;
    public int code;
    public double rate;
    public Double amount;
    public Boolean included;
    public int order;
    public int group;
    public Boolean exempt;

}
