package app.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One barcode of a batch and the server's result code for it; barcode may be null, and result and
 * maxAmount default to zero.
 */
public class BarcodeResult implements Parcelable {

    public String barcode;
    public int result;
    public double maxAmount;

    public BarcodeResult() {

    }

    protected BarcodeResult(Parcel in) {
        this.barcode = in.readString();
        this.result = in.readInt();
        this.maxAmount = in.readDouble();
    }

    public static final Parcelable.Creator<BarcodeResult> CREATOR = new Parcelable.Creator<BarcodeResult>() {

        @Override
        public BarcodeResult createFromParcel(Parcel parcel) {
            return new BarcodeResult(parcel);
        }

        @Override
        public BarcodeResult[] newArray(int i) {
            return new BarcodeResult[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor: barcode, result, maxAmount.
        parcel.writeString(this.barcode);
        parcel.writeInt(this.result);
        parcel.writeDouble(this.maxAmount);
    }
}
