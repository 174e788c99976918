package app.model;

/**
 * Expiry is kept as raw text; nothing here parses it or checks usesLeft against maxUses.
 */
public class Coupon {
    public String code;
    public String title;
    public double amount;
    public String expiry;
    public int usesLeft;
    public int maxUses;
}
