/*
 * Shows each ItemRow as its row number beside fields generated from its JSON object. getView
 * inflates a new row from the constructor's layout, writes rowIndex into queueNrTextView and hands
 * listViewLinearLayout, the shared column list and the JSON to FormBuilder.buildFields.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Invoice;
import app.orders.model.ItemRow;

import java.util.ArrayList;

import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * ItemRow rows: the margin number beside fields built from extra with the shared column list.
 */
public class QueueAdapter extends ArrayAdapter<ItemRow> {
    private Context context;
    private int layoutResId;
    /**
     * Kept by reference, the same list for every row.
     */
    private ArrayList<Invoice> columns;

    public QueueAdapter(Context context, int textViewResId, ArrayList<ItemRow> details, ArrayList<Invoice> columns) {
        super(context, textViewResId, details);
        this.context = context;
        this.layoutResId = textViewResId;
        this.columns = columns;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject object = getItem(position).json;
        // The number comes from the item's rowIndex, not from position, so list order and shown
        // numbers can differ; rowIndex 7 shows "7" wherever it sits in the list.
        int number = getItem(position).rowIndex;

        LayoutInflater lInflater = LayoutInflater.from(context);
        View view = lInflater.inflate(layoutResId, parent, false);

        TextView nameTextView = view.findViewById(R.id.queueNrTextView);
        LinearLayout listViewHolder = view.findViewById(R.id.listViewLinearLayout);

        nameTextView.setText(Integer.toString(number));
        FormBuilder.buildFields(this.context, listViewHolder, this.columns, object);

        return view;
    }
}
