/*
 * Plain data holder with only public fields and no logic, filled directly by callers. Unset int
 * fields read as zero, while String, Date and Double fields stay null, so null tells an absent
 * Double apart from a zero one.
 */
package app.orders.model;

import java.util.Date;

public class TransactionRecord {

    public String label;
    public String title;
    public String description;
    public String note;
    public String remark;
    public int recordType;
    public int sequence;
    public int priority;
    public Date startDate;
    public Date endDate;
    public int count;
    public int status;
    public int page;
    public int pageSize;
    public int level;
    public int kind;
    public int flagA, flagB, flagC, flagD , flagE;
    public int rowCount;
    public int columnCount;
    public Double balance;
    public Double low;
    public Double minPrice;
    public Double high;
    public Double maxPrice;
    public Double open;
    public Double close;
    public Double averagePrice;
    public Double volume;
    public Double change;
}
