/*
 * Shows each UnitCodeInfo's code in the TextView that ArrayAdapter inflates or reuses from the
 * given layout.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.UnitCodeInfo;

import java.util.List;

public class CodeAdapter extends ArrayAdapter<UnitCodeInfo> {
    public CodeAdapter(Context context, int textViewResourceId, List<UnitCodeInfo> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast needs the layout root to be a TextView; calling super.getView here gives
        // drop-down rows the same layout as the closed view.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).code);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).code);
        return view;
    }
}
