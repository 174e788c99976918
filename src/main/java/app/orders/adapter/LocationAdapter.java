/*
 * List adapter that shows each Sku as three texts: its code, its name and its group.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Sku;
import tr.com.zentanex.pronicdeysdroid.R;

public class LocationAdapter extends ArrayAdapter<Sku> {
    private Context context;
    private int layoutResId;

    public LocationAdapter(Context context, int layoutResId, ArrayList<Sku> headers) {
        super(context, layoutResId, headers);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String code = getItem(position).code;
        String name = getItem(position).name;
        String groupName = getItem(position).group;
        LayoutInflater inflatter = LayoutInflater.from(context);
        // A new row is inflated on each call instead of reusing convertView.
        convertView = inflatter.inflate(layoutResId, parent, false);
        // The code goes to locationCodeTextView, the name to itemCodeTextView and the group to
        // itemNameTextView; the layout must define all three ids.
        TextView codeTextView = (TextView) convertView.findViewById(R.id.locationCodeTextView);
        TextView itemCodeTextView = (TextView) convertView.findViewById(R.id.itemCodeTextView);
        TextView groupNameTextView = (TextView) convertView.findViewById(R.id.itemNameTextView);
        codeTextView.setText(code);
        itemCodeTextView.setText(name);
        groupNameTextView.setText(groupName);
        return convertView;
    }
}
