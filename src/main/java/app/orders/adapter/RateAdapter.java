/*
 * Shows each LocationInfo's code in an ArrayAdapter-supplied TextView, adding its amount in
 * parentheses only when that amount is positive. The closed and drop-down views repeat the same
 * logic from super.getView, so they share one layout and must be changed together.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.LocationInfo;

import java.util.List;

public class RateAdapter extends ArrayAdapter<LocationInfo> {
    public RateAdapter(Context context, int textViewResourceId, List<LocationInfo> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        String txt = getItem(position).code;
        Double rate = getItem(position).amount;
        // Null, zero, negative and NaN amounts all fail rate > 0.0 and show the bare code; "EUR"
        // with 1.2345 gives "EUR (1.23)", the separator following the default locale.
        if (rate == null || !(rate > 0.0)) {
            view.setText(txt);
        } else {
            String formatted = String.format("%1$s (%2$.2f)", txt, rate);
            view.setText(formatted);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        String txt = getItem(position).code;
        Double rate = getItem(position).amount;
        if (rate == null || !(rate > 0.0)) {
            view.setText(txt);
        } else {
            String formatted = String.format("%1$s (%2$.2f)", txt, rate);
            view.setText(formatted);
        }
        return view;
    }
}
