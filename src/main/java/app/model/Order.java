package app.model;

import java.util.Date;

/**
 * Plain data holder of an order's identity, state, dates and money totals. Boxed Double amounts
 * read null when unset, while int fields such as status and the counts default to 0.
 */
public class Order {

    public int id;
    public int version;
    public String customer;
    public String reference;
    public int status;
    public int priority;
    public int channel;
    public Date createdDate;
    public Date modifiedDate;
    public String route;
    public String carrier;
    public int region;
    public Double totalPrice;
    public int taxCode;
    public Double discount;
    public Double rebate;
    public Double margin;
    public int pageIndex;
    public Double grossTotal;
    public Double netTotal;
    public Double surcharge;
    public Double freight;
    public Double fee;
    public Double deposit;
    public int retries;
    public int lineCount;
    public int batchCount;

}
