package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder with a public no-argument constructor for building instances by hand.
 */
public class Dimension implements Parcelable {

    public int id;
    public String name;
    public String code;
    public double length;
    public Integer parent;

    public Dimension() {

    }

    /**
     * Reads in the same order writeToParcel writes: id, name, code, length.
     */
    public Dimension(Parcel in) {

        this.id = in.readInt();
        this.name = in.readString();
        this.code = in.readString();
        this.length = in.readDouble();
    }

    public static final Parcelable.Creator<Dimension> CREATOR = new Parcelable.Creator<Dimension>() {

        @Override
        public Dimension createFromParcel(Parcel parcel) {
            return new Dimension(parcel);
        }

        @Override
        public Dimension[] newArray(int i) {
            return new Dimension[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Keep this order in step with the Parcel constructor.
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.code);
        parcel.writeDouble(this.length);
    }
}
