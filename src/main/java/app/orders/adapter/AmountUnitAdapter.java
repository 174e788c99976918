/*
 * Shows each Weight as a row of its unit text and its value. getView delegates to createItemView,
 * which inflates a new row from the constructor's layout and fills the two text views by id. Only
 * the closed view is overridden, so drop-down rows come from ArrayAdapter's default rendering.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Weight;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class AmountUnitAdapter extends ArrayAdapter<Weight> {
    private Context context;
    private int layoutResId;

    public AmountUnitAdapter(Context context, int textViewResId, ArrayList<Weight> details) {
        super(context, textViewResId, details);
        this.context = context;
        this.layoutResId = textViewResId;
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {
        String code = getItem(position).unit;
        double amount = getItem(position).value;

        LayoutInflater lInflater = LayoutInflater.from(this.context);
        View view = lInflater.inflate(this.layoutResId, parent, false);

        TextView codeTextView = view.findViewById(R.id.unitCodeTextView);
        TextView amountTextView = view.findViewById(R.id.amountTextView);

        codeTextView.setText(code);
        // Double.toString keeps at least one decimal and switches to exponent form from ten
        // million up, so 3 shows "3.0" and 10000000 shows "1.0E7".
        amountTextView.setText(Double.toString(amount));

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }
}
