package app.model;

/**
 * One field of a list or form design, as DesignLoader reads it from the server.
 */
public class Invoice {

    public String name;
    public String textColor;
    public String dataType;
    public String format;
    public int weight;
    public int columnIndex;
    public int rowIndex;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public Boolean bold;
    public Boolean isField;
    public int paddingBottom;
    public Integer erpTransferExtensionFieldRef;
    public Integer fieldGroupIndex;
    public String inputType;
    public Integer queryRef;
    public String hideColumnsIfNull;
    public String displayName;
    public String valueName;
    public Integer textSize;
    public Integer gravity;

}
