/*
 * Builds each OrderLine row as a set of fields generated from the item's JSON object. getView
 * inflates a new row from the constructor's layout and hands its listViewLinearLayout, the
 * adapter's column list and the item's JSON to FormBuilder.buildFields.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import app.model.Invoice;
import app.orders.model.OrderLine;

import java.util.ArrayList;

import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.R;

public class DetailAdapter extends ArrayAdapter<OrderLine> {
    private Context context;
    private int layoutResId;
    /**
     * Held by reference and passed unchanged to every buildFields call, so all rows are built
     * against the same column list, including any changes the caller makes to it.
     */
    private ArrayList<Invoice> columns;

    public DetailAdapter(Context context, int textViewResId, ArrayList<OrderLine> details, ArrayList<Invoice> columns) {
        super(context, textViewResId, details);
        this.context = context;
        this.layoutResId = textViewResId;
        this.columns = columns;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject object = getItem(position).json;

        LayoutInflater lInflater = LayoutInflater.from(context);
        View view = lInflater.inflate(layoutResId, parent, false);

        LinearLayout listViewHolder = view.findViewById(R.id.listViewLinearLayout);

        FormBuilder.buildFields(this.context, listViewHolder, this.columns, object);

        return view;
    }
}
