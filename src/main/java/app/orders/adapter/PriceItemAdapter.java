/*
 * getView inflates a new row from the constructor's layout on each call and looks up four text
 * views by id, so priceNameTextView, priceDefinitionTextView, priceTextView and curCodeTextView
 * must all exist in it. Drop-down rows are left to ArrayAdapter, as only getView is overridden.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.PriceItem;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Shows each PriceItem's name, definition, price and currency code in the given layout.
 */
public class PriceItemAdapter extends ArrayAdapter<PriceItem> {
    private Context context;
    private int layoutResId;

    public PriceItemAdapter(Context context, int textViewResId, ArrayList<PriceItem> coupons) {
        super(context, textViewResId, coupons);
        this.context = context;
        this.layoutResId = textViewResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String name = getItem(position).name;
        String definition = getItem(position).definition;
        Double price = getItem(position).price;
        String code = getItem(position).curCode;

        LayoutInflater lInflater = LayoutInflater.from(context);
        View view = lInflater.inflate(layoutResId, parent, false);

        TextView nameTextView = view.findViewById(R.id.priceNameTextView);
        TextView definitionTextView = view.findViewById(R.id.priceDefinitionTextView);
        TextView priceTextView = view.findViewById(R.id.priceTextView);
        TextView codeTextView = view.findViewById(R.id.curCodeTextView);

        // TextView shows a null name, definition or currency code as empty text.
        nameTextView.setText(name);
        definitionTextView.setText(definition);
        // Null price gives empty text rather than "null"; otherwise Double.toString is used, which
        // writes 9.99 as "9.99", 9 as "9.0" and 25000000 as "2.5E7".
        priceTextView.setText(price == null ? "" : Double.toString(price));
        codeTextView.setText(code);

        return view;
    }
}
