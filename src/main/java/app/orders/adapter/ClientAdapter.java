/*
 * List adapter that shows each Batch as its code and name in two text views, inflating a fresh row
 * on each call.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Batch;
import tr.com.zentanex.pronicdeysdroid.R;

public class ClientAdapter extends ArrayAdapter<Batch> {
    private Context context;
    private int layoutResId;

    public ClientAdapter(Context context, int layoutResId, ArrayList<Batch> headers) {
        super(context, layoutResId, headers);
        this.context = context;
        this.layoutResId = layoutResId;
    }
    /**
     * Shared row builder that getView delegates to. The layout must define clientCodeTextView and
     * clientNameTextView.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        String code = getItem(position).code;
        String name = getItem(position).name;
        LayoutInflater inflatter = LayoutInflater.from(context);
        convertView = inflatter.inflate(layoutResId, parent, false);
        TextView codeTextView = (TextView) convertView.findViewById(R.id.clientCodeTextView);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.clientNameTextView);
        // For example, code "C01" and name "Depot" fill the two views as given, and null values
        // show as empty text.
        codeTextView.setText(code);
        nameTextView.setText(name);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.getItemView(position, convertView, parent);
    }
}
