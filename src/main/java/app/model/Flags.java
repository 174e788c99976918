/*
 * Parcelable holder of a level, a name and three nullable Booleans, so Android components can pass
 * it along. The Parcel constructor must read the fields in exactly the order writeToParcel writes
 * them: level, name, then the three flag bytes.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Flags implements Parcelable {

    public short level;
    public String name;
    public Boolean checkedFirst;
    public Boolean checkedSecond;
    public Boolean checkedThird;

    public Flags() {
        
    }

    // Booleans are stored as bytes: 0 = null, 1 = true, 2 = false
    protected Flags(Parcel in) {
        // The short level is sent as an int and narrowed back here, so any value written from a
        // short fits.
        this.level = (short) in.readInt();
        this.name = in.readString();

        byte checkedFirst = in.readByte();
        this.checkedFirst = checkedFirst == 0 ? null : checkedFirst == 1;

        byte checkedSecond = in.readByte();
        this.checkedSecond = checkedSecond == 0 ? null : checkedSecond == 1;

        byte checkedThird = in.readByte();
        this.checkedThird = checkedThird == 0 ? null : checkedThird == 1;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Parcelable.Creator<Flags> CREATOR = new Parcelable.Creator<Flags>() {

        @Override
        public Flags createFromParcel(Parcel parcel) {
            return new Flags(parcel);
        }

        @Override
        public Flags[] newArray(int i) {
            return new Flags[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.level);
        parcel.writeString(this.name);
        // Uses the same byte mapping as the constructor, e.g. Boolean.FALSE writes 2 and null
        // writes 0.
        parcel.writeByte((byte) (this.checkedFirst == null ? 0 : this.checkedFirst ? 1 : 2));
        parcel.writeByte((byte) (this.checkedSecond == null ? 0 : this.checkedSecond ? 1 : 2));
        parcel.writeByte((byte) (this.checkedThird == null ? 0 : this.checkedThird ? 1 : 2));
    }
}
