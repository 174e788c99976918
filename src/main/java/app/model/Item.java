package app.model;

/**
 * Boxed fields stay null when unset, while primitives start at zero, so zero and unset differ only
 * for boxed ones.
 */
public class Item {

    public int id;
    public short kind;
    public Integer parentId;
    public String title;
    public String subtitle;
    public String imageUrl;
    public String linkUrl;
    public Double price;
    public Double cost;
    public Double margin;
    public Integer minStock;
    public Integer maxStock;
    public int quantity;
    public int rank;
    public boolean enabled;
    public int version;
    public int count;
}
