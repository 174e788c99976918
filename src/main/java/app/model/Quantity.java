package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable value holder; unit may be null, and count and value default to zero.
 */
public class Quantity implements Parcelable {

    public String unit;
    public int count;
    public double value;

    public Quantity() {

    }

    protected Quantity(Parcel in) {
        this.unit = in.readString();
        this.count = in.readInt();
        this.value = in.readDouble();
    }

    public static final Parcelable.Creator<Quantity> CREATOR = new Parcelable.Creator<Quantity>() {

        @Override
        public Quantity createFromParcel(Parcel parcel) {
            return new Quantity(parcel);
        }

        @Override
        public Quantity[] newArray(int i) {
            return new Quantity[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor: unit, count, value.
        parcel.writeString(this.unit);
        parcel.writeInt(this.count);
        parcel.writeDouble(this.value);
    }
}
