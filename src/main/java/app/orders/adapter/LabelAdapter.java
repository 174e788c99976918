/*
 * Shows each Unit's symbol as the only text of an inflated row. getView delegates to
 * createItemView, which inflates a new row from the constructor's layout and sets nameTextView, so
 * that id must exist in it. Drop-down rows are left to ArrayAdapter's default, as only getView is
 * overridden.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Unit;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class LabelAdapter extends ArrayAdapter<Unit> {
    private Context context;
    private int layoutResId;

    public LabelAdapter(Context context, int textViewResId, ArrayList<Unit> details) {
        super(context, textViewResId, details);
        this.context = context;
        this.layoutResId = textViewResId;
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {
        String title = getItem(position).symbol;

        LayoutInflater lInflater = LayoutInflater.from(this.context);
        View view = lInflater.inflate(this.layoutResId, parent, false);

        TextView titleTextView = view.findViewById(R.id.nameTextView);
        // A null symbol leaves the text empty, as TextView treats null as an empty string.
        titleTextView.setText(title);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }
}
