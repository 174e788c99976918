/*
 * Holds a string name and value pair, which ApiClient uses for query and form fields, and lets it
 * be passed between Android components as a Parcelable. It is a NameValuePair, so screens that
 * read a list of either get the pairs the other put in.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.os.Parcel;
import android.os.Parcelable;

public class NameValue extends NameValuePair {
    /**
     * The fields are read in the order writeToParcel writes them, name then value. Changing one
     * order without the other would swap the two fields.
     */
    protected NameValue(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public static final Creator<NameValue> CREATOR = new Creator<NameValue>() {
        @Override
        public NameValue createFromParcel(Parcel in) {
            return new NameValue(in);
        }

        @Override
        public NameValue[] newArray(int size) {
            return new NameValue[size];
        }
    };

    /**
     * Both fields stay null until they are set.
     */
    public NameValue() {

    }

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }
}
