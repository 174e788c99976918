/*
 * List adapter that shows each scan result as the scanned text next to a readable message for its
 * result code.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.orders.model.BarcodeResult;
import tr.com.zentanex.pronicdeysdroid.Common.ResultMessages;
import tr.com.zentanex.pronicdeysdroid.R;

public class BarcodeResultAdapter extends ArrayAdapter<BarcodeResult> {
    private Context context;
    private int layoutResId;

    /**
     * headers becomes the backing list, so the rows shown follow its contents.
     */
    public BarcodeResultAdapter(Context context, int layoutResId, ArrayList<BarcodeResult> headers) {
        super(context, layoutResId, headers);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // barcode holds the scanned value, and result holds the result code that ResultMessages turns
        // into text.
        String value = getItem(position).barcode;
        int resultCode = getItem(position).result;
        String resultMessage = ResultMessages.getResultMessage(context, resultCode);
        LayoutInflater inflatter = LayoutInflater.from(context);
        // A new row is inflated on every call, and the passed convertView is not reused.
        convertView = inflatter.inflate(layoutResId, parent, false);
        // The layout must define barcodeTextView and resultTextView, because the code sets text on
        // both without a null check.
        TextView codeTextView = (TextView) convertView.findViewById(R.id.barcodeTextView);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.resultTextView);
        codeTextView.setText(value);
        nameTextView.setText(resultMessage);
        return convertView;
    }
}
