/*
 * List adapter that shows each Tag's name, amount and unit code, marking blocked entries after the
 * name.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Tag;
import tr.com.zentanex.pronicdeysdroid.R;

public class StockAdapter extends ArrayAdapter<Tag> {
    private Context context;
    private int layoutResId;

    public StockAdapter(Context context, int layoutResId, ArrayList<Tag> headers) {
        super(context, layoutResId, headers);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String code = getItem(position).name;
        Double amount = getItem(position).amount;
        String unitCode = getItem(position).unitCode;
        // blocked is unboxed below, so it must not be null.
        Boolean blocked = getItem(position).blocked;
        // A new row is inflated on each call, and convertView is not reused.
        LayoutInflater inflatter = LayoutInflater.from(context);
        convertView = inflatter.inflate(layoutResId, parent, false);
        // The layout must define codeTextView, amountTextView and unitCodeTextView.
        TextView codeTextView = (TextView) convertView.findViewById(R.id.codeTextView);
        TextView amountTextView = (TextView) convertView.findViewById(R.id.amountTextView);
        TextView unitCodeTextView = (TextView) convertView.findViewById(R.id.unitCodeTextView);
        // When blocked is true, the code gets a suffix, e.g. "A12 (" + the is_blocked string + ")".
        codeTextView.setText(blocked ? code + " (" + context.getString(R.string.is_blocked) + ")" : code);


        // A null amount shows as empty text; 2.5 shows as "2.5".
        amountTextView.setText(amount == null ? "" : Double.toString(amount));
        // The unit code is shown as given, and null shows as empty text.
        unitCodeTextView.setText(unitCode);
        return convertView;
    }
}
