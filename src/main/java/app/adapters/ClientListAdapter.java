/*
 * Renders client rows (ItemInfo2) for the client selection step: the client code and name go into
 * clientCodeTextView and clientNameTextView of the given layout.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.ItemInfo2;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class ClientListAdapter extends ArrayAdapter<ItemInfo2> {
    private Context context;
    private int layoutId;

    public ClientListAdapter(Context context, int resource, ArrayList<ItemInfo2> objects) {
        super(context, resource, objects);
        this.context = context;
        this.layoutId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        ((TextView) view.findViewById(R.id.clientCodeTextView)).setText(getItem(position).clientCode);
        ((TextView) view.findViewById(R.id.clientNameTextView)).setText(getItem(position).clientName);
        return view;
    }
}
