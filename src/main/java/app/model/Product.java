/*
 * Holds one scanned product: its raw barcode plus fields that setEntry fills one at a time from
 * coded barcode parts. The selected flag records whether any part was stored; getCode then returns
 * the serial, lot or EAN, in that order, instead of the raw barcode, and getType classifies by the
 * same order. The class is Parcelable: writeToParcel writes every value as a string, with empty
 * strings for null numbers and dates, and the Parcel constructor reads them back in the same
 * order. Dates go through ShortDateUtil in both directions.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.constants.TrackingType;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import tr.com.zentanex.pronicdeysdroid.Common.ShortDateUtil;

public class Product implements Parcelable {

    public String serial;
    public String lot;
    public String ean;
    public Date productionDate;
    public Date expiryDate;
    public Double amount;
    public Double netWeight;
    public Double grossWeight;
    public Double tareWeight;
    public Double volume;
    public Double height;
    public Double depth;
    private String barcode;
    private boolean selected;

    /**
     * Starts unselected, so getCode returns the raw barcode until setEntry stores a part.
     */
    public Product(String barcode) {
        this.barcode = barcode;
        selected = false;
    }

    /**
     * Read order must match writeToParcel exactly: barcode, serial, lot, EAN, expiry, production,
     * seven numbers, then the selected flag.
     */
    public Product(Parcel in) {
        this.barcode = in.readString();
        this.serial = in.readString();
        this.lot = in.readString();
        this.ean = in.readString();
        String expiryDate = in.readString();
        String productionDate = in.readString();
        String amount = in.readString();
        String netWeight = in.readString();
        String grossWeight = in.readString();
        String tareWeight = in.readString();
        String volume = in.readString();
        String height = in.readString();
        String depth = in.readString();
        this.selected = in.readInt() == 1;

        // Empty strings stand for unset values
        if (amount.length() > 0) this.amount = Double.parseDouble(amount);
        if (netWeight.length() > 0) this.netWeight = Double.parseDouble(netWeight);
        if (grossWeight.length() > 0) this.grossWeight = Double.parseDouble(grossWeight);
        if (tareWeight.length() > 0) this.tareWeight = Double.parseDouble(tareWeight);
        if (volume.length() > 0) this.volume = Double.parseDouble(volume);
        if (height.length() > 0) this.height = Double.parseDouble(height);
        if (depth.length() > 0) this.depth = Double.parseDouble(depth);

        // A date that fails to parse is logged and left null instead of aborting the read.
        try {
            if (expiryDate.length() > 0) this.expiryDate = ShortDateUtil.parse(expiryDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            if (productionDate.length() > 0) this.productionDate = ShortDateUtil.parse(productionDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // Once fields were set, the most specific one (serial, lot, EAN) wins; else the raw barcode
    public String getCode() {
        // When selected and serial, lot and EAN are all null, this returns null, not the barcode.
        return selected ? this.serial != null ? this.serial : this.lot != null ? this.lot : this.ean : this.barcode;
    }

    // Stores one barcode field, identified by its code, on this product
    public void setEntry(String code, String value) throws ParseException {
        // Set before the switch, so an unmatched code or a value that throws still leaves the
        // product selected.
        selected = true;

        switch (code) {
            // No break here: "01" falls through and stores the value as EAN, just like "02".
            case "01":

            case "02":
                this.ean = value;
                break;

            case "10":
                this.lot = value;
                break;

            case "11":
                // Short values are padded before parsing: "24" becomes "240101" and "2403" becomes
                // "240301".
                Date parsed = value.length() == 2 ? ShortDateUtil.parse(value.concat("0101")) : value.length() == 4 ? ShortDateUtil.parse(value.concat("01")) : ShortDateUtil.parse(value);
                this.productionDate = parsed;
                break;

            case "17":
                if (value.length() == 2) {
                    // Two characters are padded with "1231", e.g. "24" is parsed as "241231".
                    this.expiryDate = ShortDateUtil.parse(value.concat("1231"));
                }
                else if (value.length() == 4) {
                    Date date = ShortDateUtil.parse(value.concat("01"));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Parses the first of the month, then moves the day to the last day the parsed
                    // month actually has, via getActualMaximum.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    this.expiryDate = calendar.getTime();
                }
                else {
                    this.expiryDate = ShortDateUtil.parse(value);
                }
                break;

            case "30":

            case "37":
                // Numeric parts throw NumberFormatException on non-numeric text, and fields stored
                // by earlier calls stay as they were.
                this.amount = Double.parseDouble(value);
                break;

            case "21":
                this.serial = value;
                break;

            case "312d":
                this.netWeight = Double.parseDouble(value);
                break;

            case "311d":
                this.grossWeight = Double.parseDouble(value);
                break;

            case "313d":
                this.tareWeight = Double.parseDouble(value);
                break;

            case "315d":
                this.height = Double.parseDouble(value);
                break;

            case "310d":
                this.depth = Double.parseDouble(value);
                break;

            case "314d":
                this.volume = Double.parseDouble(value);
                break;

            // Unknown codes are ignored.
            default:
                break;
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public TrackingType getType() {
        // Uses the same precedence as getCode but ignores the selected flag.
        if (this.serial != null)
            return TrackingType.SerialNumber;
        else if (this.lot != null)
            return TrackingType.LotNumber;
        else if (this.ean != null)
            return TrackingType.EAN;

        return TrackingType.Unknown;
    }

    public boolean isSelected() {
        return this.selected;
    }


    public static final Creator<Product> CREATOR = new Creator<Product>() {

        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.barcode);
        dest.writeString(this.serial);
        dest.writeString(this.lot);
        dest.writeString(this.ean);
        // Null dates and numbers are written as empty strings, which the Parcel constructor turns
        // back into null.
        dest.writeString(this.expiryDate == null ? "" : ShortDateUtil.format(this.expiryDate));
        dest.writeString(this.productionDate == null ? "" : ShortDateUtil.format(this.productionDate));
        dest.writeString(this.amount == null ? "" : Double.toString(this.amount));
        dest.writeString(this.netWeight == null ? "" : Double.toString(this.netWeight));
        dest.writeString(this.grossWeight == null ? "" : Double.toString(this.grossWeight));
        dest.writeString(this.tareWeight == null ? "" : Double.toString(this.tareWeight));
        dest.writeString(this.volume == null ? "" : Double.toString(this.volume));
        dest.writeString(this.height == null ? "" : Double.toString(this.height));
        dest.writeString(this.depth == null ? "" : Double.toString(this.depth));
        // selected is sent as 1 or 0 and read back as true only when it equals 1.
        dest.writeInt(this.selected ? 1 : 0);
    }
}
