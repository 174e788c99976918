/*
 * Carries one location (ref, code, barcode and amount) from screen to screen as a Parcelable, for
 * example in an Intent. The Parcel constructor and writeToParcel must handle the same fields in
 * the same order.
 */
package app.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationInfo implements Parcelable {

    public int logicalRef;
    public String code;
    public String barcode;
    public double amount;
    /**
     * Boxed, so it stays null until set. It is not written to the parcel, so a copy read back from
     * a Parcel has it null.
     */
    public Integer queueNr;

    public LocationInfo() {

    }

    /**
     * Reads in the same order writeToParcel writes: logicalRef, code, barcode, amount.
     */
    public LocationInfo(Parcel in) {

        this.logicalRef = in.readInt();
        this.code = in.readString();
        this.barcode = in.readString();
        this.amount = in.readDouble();
    }

    public static final Parcelable.Creator<LocationInfo> CREATOR = new Parcelable.Creator<LocationInfo>() {

        @Override
        public LocationInfo createFromParcel(Parcel parcel) {
            return new LocationInfo(parcel);
        }

        @Override
        public LocationInfo[] newArray(int i) {
            return new LocationInfo[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A field added to both sides in a different order would shift every later read.
        parcel.writeInt(this.logicalRef);
        parcel.writeString(this.code);
        parcel.writeString(this.barcode);
        parcel.writeDouble(this.amount);
    }
}
