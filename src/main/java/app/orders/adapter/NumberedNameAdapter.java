/*
 * Adapter that labels each Flags entry with its level in brackets followed by its name, for both
 * the closed view and the drop-down list.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Flags;
import tr.com.zentanex.pronicdeysdroid.R;

public class NumberedNameAdapter extends ArrayAdapter<Flags> {
    private Context context;
    private int layoutResId;

    public NumberedNameAdapter(Context context, int layoutResId, ArrayList<Flags> headers) {
        super(context, layoutResId, headers);
        this.context = context;
        this.layoutResId = layoutResId;
    }
    /**
     * Shared by getView and getDropDownView; level is a short and is formatted as a decimal.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        short number = getItem(position).level;
        String name = getItem(position).name;
        LayoutInflater inflatter = LayoutInflater.from(context);
        convertView = inflatter.inflate(layoutResId, parent, false);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
        // The 1 and the 2 are minimum widths. Level 3 with name "Lot" gives "(3) Lot", while name
        // "A" gives "(3)  A" because it is padded to two characters.
        nameTextView.setText(String.format("(%1d) %2s", number, name));
        return convertView;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return this.getItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.getItemView(position, convertView, parent);
    }
}
