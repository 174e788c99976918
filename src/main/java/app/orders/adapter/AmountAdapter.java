/*
 * Renders each Stock as a row showing a numbered title, two amounts and a unit text. The
 * constructor reads once from ParameterCache which amount gets a bold typeface, and getView
 * applies that choice to every row it inflates. Each call inflates a new row from the
 * constructor's layout, which must hold all four text view ids.
 */
package app.orders.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.constants.ResultCodes;
import app.model.Stock;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class AmountAdapter extends ArrayAdapter<Stock> {
    private Context context;
    private int layoutResId;
    private int boldColumn;

    public AmountAdapter(Context context, int textViewResId, ArrayList<Stock> details) {
        super(context, textViewResId, details);
        this.context = context;
        this.layoutResId = textViewResId;
        // Read only here, so later changes to the cached parameter reach only adapters built
        // afterwards.
        this.boldColumn = ParameterCache.getParameter(ResultCodes.AMOUNT_COLUMN_BOLD);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int code = getItem(position).id;
        String title = getItem(position).location;
        Double amount = getItem(position).onHand;
        Double defaultAmount = getItem(position).reserved;
        String unitCode = getItem(position).note;

        LayoutInflater lInflater = LayoutInflater.from(context);
        View view = lInflater.inflate(layoutResId, parent, false);

        TextView titleTextView = view.findViewById(R.id.nameTextView);
        TextView amountTextView = view.findViewById(R.id.pamountTextView);
        TextView defaultTextView = view.findViewById(R.id.lamountTextView);
        TextView unitCodeTextView = view.findViewById(R.id.unitCodeTextView);

        // The parameter picks which amount column is emphasized
        if (this.boldColumn == 0) {
            amountTextView.setTypeface(amountTextView.getTypeface(), Typeface.BOLD);
        } else if (this.boldColumn == 1) {
            defaultTextView.setTypeface(defaultTextView.getTypeface(), Typeface.BOLD);
        }

        // Id 12 with location "A1" gives "(12) A1".
        title = String.format("(%1$d) %2$s", code, title);
        titleTextView.setText(title);
        String text;
        // Null shows as empty text; otherwise two decimals, so 3.456 gives "B: 3.46", with the
        // default locale's decimal separator since no Locale is passed.
        text = amount == null ? "" : String.format("B: %1$.2f", amount);
        amountTextView.setText(text);
        text = defaultAmount == null ? "" : String.format("L: %1$.2f", defaultAmount);
        defaultTextView.setText(text);
        unitCodeTextView.setText(unitCode);

        return view;
    }
}
