/*
 * Models one scanned stock code, either as a plain string or as detailed fields filled key by key
 * through setField, and passes it between Android components as a Parcelable. setField stores each
 * keyed value and marks the item detailed. getValue and getType then prefer serial number, then
 * lot number, then EAN, while an undetailed item answers with the raw code.
 */
package app.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.orders.enums.CodeType;
import tr.com.zentanex.pronicdeysdroid.Common.DateUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class StockItem implements Parcelable {

    public String ean;
    public String lotNumber;
    public String serialNumber;
    public Date productionDate;
    public Date expiryDate;
    public Double grossWeight;
    public Double netWeight;
    public Double amount;
    public Double taxRate;
    public Double unitPrice;
    public Double discount;
    public Double total;
    /**
     * Selects what getValue returns: false gives the raw code, true gives the first present of
     * serial number, lot number and EAN.
     */
    private boolean detailed;
    private String code;

    public StockItem(String code) {
        this.code = code;
        this.detailed = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public StockItem(Parcel in) {
        code = in.readString();
        serialNumber = in.readString();
        lotNumber = in.readString();
        ean = in.readString();

        // Dates and numbers arrive as strings in which an empty string marks a null field, so each
        // one is parsed only when it is non-empty.
        String expirationDateString = in.readString();
        String productionDateString = in.readString();
        String amountString = in.readString();
        String netWeightString = in.readString();
        String grossWeightString = in.readString();
        String unitPriceString = in.readString();
        String taxRateString = in.readString();
        String discountString = in.readString();
        String totalString = in.readString();

        detailed = in.readInt() == 1;

        if (amountString.length() > 0){
            amount = Double.parseDouble(amountString);
        }
        if (netWeightString.length() > 0){
            netWeight = Double.parseDouble(netWeightString);
        }
        if (grossWeightString.length() > 0){
            grossWeight = Double.parseDouble(grossWeightString);
        }
        if (unitPriceString.length() > 0){
            unitPrice = Double.parseDouble(unitPriceString);
        }
        if (taxRateString.length() > 0){
            taxRate = Double.parseDouble(taxRateString);
        }
        if (discountString.length() > 0){
            discount = Double.parseDouble(discountString);
        }
        if (totalString.length() > 0){
            total = Double.parseDouble(totalString);
        }

        // An unparseable date only prints a stack trace and leaves its field null; separate try
        // blocks keep one bad date from dropping the other.
        try{
            if (expirationDateString.length() > 0){
                expiryDate = DateUtils.parseDate(expirationDateString);
            }
        } catch (ParseException e){
            e.printStackTrace();
        }
        try{
            if (productionDateString.length() > 0){
                productionDate = DateUtils.parseDate(productionDateString);
            }
        } catch (ParseException e){
            e.printStackTrace();
        }
    }

    /**
     * When undetailed, returns code. When detailed, returns serial number, else lot number, else
     * EAN, and returns null when none of them is set, even if code is non-null.
     */
    public String getValue() {

        String value = code;
        if (detailed){
            value = serialNumber;
            if (value == null) {
                value = lotNumber;
                if (value == null) {
                    value = ean;
                }
            }
        }
        return value;
    }

    public void setField(String key, String value) throws ParseException {

        // Set before the switch, so a key that matches no case still moves getValue away from the
        // raw code.
        this.detailed = true;

        switch (key) {

            case "01":
            case "02":

                ean = value;
                break;

            case "21":

                serialNumber = value;
                break;

            case "10":

                lotNumber = value;
                break;

            case "17":

                // A year alone or a year and month is completed with the last day of that period
                if (value.length() == 2){
                    expiryDate = DateUtils.parseDate(value + "1231");
                } else if (value.length() == 4){
                    // Parses the first of the month, then moves to that month's actual last day,
                    // so a February in a leap year gets 29 and an April gets 30.
                    Date date = DateUtils.parseDate(value + "01");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    expiryDate = calendar.getTime();
                } else {
                    // Other lengths go to DateUtils unchanged; if parsing throws ParseException,
                    // setField exits without changing expiryDate.
                    expiryDate = DateUtils.parseDate(value);
                }
                break;

            case "11":

                // A year alone or a year and month is completed with the first day of that period
                if (value.length() == 2){
                    productionDate = DateUtils.parseDate(value + "0101");
                } else if (value.length() == 4){
                    productionDate = DateUtils.parseDate(value + "01");
                } else {
                    productionDate = DateUtils.parseDate(value);
                }
                break;

            case "30":
            case "37":

                // A non-numeric value makes Double.parseDouble throw NumberFormatException out of
                // setField; the numeric keys below behave the same way.
                amount = Double.parseDouble(value);
                break;

            case "312d":

                netWeight = Double.parseDouble(value);
                break;

            case "313d":

                unitPrice = Double.parseDouble(value);
                break;

            case "314d":

                taxRate = Double.parseDouble(value);
                break;

            case "315d":

                discount = Double.parseDouble(value);
                break;

            case "310d":

                total = Double.parseDouble(value);
                break;

            case "311d":

                grossWeight = Double.parseDouble(value);
                break;
        }
    }

    /**
     * Turning detail off makes getValue fall back to the raw code while keeping the detail fields.
     */
    public void setDetailed(boolean flag)
    {
        detailed = flag;
    }
    public CodeType getType(){

        // Uses the same priority as getValue but ignores the detailed flag, so a type can be
        // reported while getValue still returns code.
        if (serialNumber != null){
            return CodeType.SerialNumber;
        } else if (lotNumber != null){
            return CodeType.LotNumber;
        } else if (ean != null){
            return CodeType.EAN;
        }
        return CodeType.Unknown;
    }
    public boolean isDetailed() {
        return detailed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(code);
        dest.writeString(serialNumber);
        dest.writeString(lotNumber);
        dest.writeString(ean);
        // Dates go out through DateUtils.formatDate and come back through DateUtils.parseDate, so
        // the two must agree for a date to survive the trip.
        dest.writeString(expiryDate == null ? "" : DateUtils.formatDate(expiryDate));
        dest.writeString(productionDate == null ? "" : DateUtils.formatDate(productionDate));
        dest.writeString(amount == null ? "" : Double.toString(amount));
        dest.writeString(netWeight == null ? "" : Double.toString(netWeight));
        dest.writeString(grossWeight == null ? "" : Double.toString(grossWeight));
        dest.writeString(unitPrice == null ? "" : Double.toString(unitPrice));
        dest.writeString(taxRate == null ? "" : Double.toString(taxRate));
        dest.writeString(discount == null ? "" : Double.toString(discount));
        dest.writeString(total == null ? "" : Double.toString(total));
        // Written last to match the final readInt in the Parcel constructor; 1 means detailed.
        dest.writeInt(detailed? 1 : 0);
    }

    /**
     * Rebuilds items through the Parcel constructor; newArray only allocates an array of nulls of
     * the requested size.
     */
    public static final Creator<StockItem> CREATOR = new Creator<StockItem>() {
        @Override
        public StockItem createFromParcel(Parcel in) {
            return new StockItem(in);
        }

        @Override
        public StockItem[] newArray(int size) {
            return new StockItem[size];
        }
    };
}
