/*
 * Adapter that shows each Lot by name, using the same single-text row for the closed spinner and
 * for its drop-down list.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Lot;
import tr.com.zentanex.pronicdeysdroid.R;

public class NameAdapter extends ArrayAdapter<Lot> {
    private Context context;
    private int layoutResId;

    public NameAdapter(Context context, int layoutResId, ArrayList<Lot> headers) {
        super(context, layoutResId, headers);
        this.context = context;
        this.layoutResId = layoutResId;
    }
    /**
     * Both getView and getDropDownView delegate here. The layout needs a nameTextView, and a new
     * row is inflated on each call.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        String name = getItem(position).name;
        LayoutInflater inflatter = LayoutInflater.from(context);
        convertView = inflatter.inflate(layoutResId, parent, false);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
        nameTextView.setText(name);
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
