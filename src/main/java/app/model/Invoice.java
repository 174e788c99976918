package app.model;

/**
 * The date is split into day, month and year ints, and nothing here checks that they form a real
 * date.
 */
public class Invoice {

    public String number;
    public String customer;
    public String address;
    public String city;
    public int day;
    public int month;
    public int year;
    public int width;
    public int height;
    public int depth;
    public Boolean sent;
    public Boolean paid;
    public int copies;
    public Integer taxId;
    public Integer discountId;
    public String currency;
    public Integer rate;
    public String terms;
    public String footer;
    public String header;
    public Integer lineCount;
    public Integer pageCount;

}
