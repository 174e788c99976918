package app.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One unit of an item as the server lists it (LOGICALREF, CODE, MAINUNIT, CONVFACT1, CONVFACT2,
 * ORDERUNIT, DEFAULTUNIT, OAMOUNT). Passed to the amount dialogs in an Intent.
 */
public class UnitCodeInfo implements Parcelable {

    public int logicalRef;
    public String code;
    public short mainUnit;
    public double convFact1;
    public double convFact2;
    public int orderUnit;
    public int defaultUnit;
    public double oAmount;

    public UnitCodeInfo() {
    }

    protected UnitCodeInfo(Parcel in) {
        logicalRef = in.readInt();
        code = in.readString();
        mainUnit = (short) in.readInt();
        convFact1 = in.readDouble();
        convFact2 = in.readDouble();
        orderUnit = in.readInt();
        defaultUnit = in.readInt();
        oAmount = in.readDouble();
    }

    public static final Creator<UnitCodeInfo> CREATOR = new Creator<UnitCodeInfo>() {
        @Override
        public UnitCodeInfo createFromParcel(Parcel in) {
            return new UnitCodeInfo(in);
        }

        @Override
        public UnitCodeInfo[] newArray(int size) {
            return new UnitCodeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeInt(logicalRef);
        dest.writeString(code);
        dest.writeInt(mainUnit);
        dest.writeDouble(convFact1);
        dest.writeDouble(convFact2);
        dest.writeInt(orderUnit);
        dest.writeInt(defaultUnit);
        dest.writeDouble(oAmount);
    }
}
