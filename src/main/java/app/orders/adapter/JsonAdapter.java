/*
 * Renders each OrderListItem by generating fields from its JSON object rather than binding fixed
 * views. getView inflates a new row from the constructor's layout, finds listViewLinearLayout in
 * it and passes that container, the column list and the item's JSON to FormBuilder.buildFields.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import app.model.Invoice;
import app.model.OrderListItem;

import java.util.ArrayList;

import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.R;

public class JsonAdapter extends ArrayAdapter<OrderListItem> {
    private Context context;
    private int layoutResId;
    /**
     * One list shared by every row: it is kept by reference and passed as is to each buildFields
     * call, so caller edits to it reach rows built afterwards.
     */
    private ArrayList<Invoice> columns;

    public JsonAdapter(Context context, int textViewResId, ArrayList<OrderListItem> details, ArrayList<Invoice> columns) {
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
