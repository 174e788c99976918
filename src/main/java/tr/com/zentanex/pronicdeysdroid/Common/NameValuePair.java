/*
 * Holds a name and value string pair that can be read, and whose value can be changed, and that
 * Android can pass between components as a Parcelable through writeToParcel and CREATOR.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.os.Parcel;
import android.os.Parcelable;

public class NameValuePair implements Parcelable {

    // Class data members
    public String name;
    public String value;

    // Empty constructor
    public NameValuePair() {
    }

    // Full constructor
    public NameValuePair(String name, String value) {

        this.name = name;
        this.value = value;
    }

    // Get name
    public String getName() {
        return this.name;
    }

    // Set value
    public void setValue(String value) {
        this.value = value;
    }

    // Get value
    public String getValue() {
        return this.value;
    }

    // Restore from a Parcel
    protected NameValuePair(Parcel in) {
        // Fields are read in the same order writeToParcel writes them, name then value; changing
        // either order alone would swap the two strings.
        name = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the pair holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<NameValuePair> CREATOR = new Creator<NameValuePair>() {

        @Override
        public NameValuePair createFromParcel(Parcel in) {
            return new NameValuePair(in);
        }

        @Override
        public NameValuePair[] newArray(int size) {
            // Only allocates the array; every slot starts as null.
            return new NameValuePair[size];
        }
    };
}
