package app.model;

import org.json.JSONObject;

/**
 * One row of an order list. json keeps the whole row for the list's column design; the other
 * fields are the values the list hands to the screen it opens.
 */
public class OrderListItem {

    public int id;
    public int logicalRef;
    public int orderFicheRef;
    public int stFicheRef;
    public int clientRef;
    public int branch;
    public int sourceIndex;
    public int lineRef;
    public int orderRef;
    public int itemRef;
    public int status;
    public int subCount;
    public int value;
    public String ficheNo;
    public String clientName;
    public String groupCode;
    public String prompt;
    public String name;
    public String actionName;
    public String itemCode;
    public String itemName;
    public String unitCode;
    public String sourceLocCode;
    public String plate;
    public double plannedAmount;
    public boolean csNoEntry;
    public boolean stcItemsCanBeRead;
    public JSONObject json;
}
