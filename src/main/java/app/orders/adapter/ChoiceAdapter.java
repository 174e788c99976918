/*
 * Shows each Note as one text line, using createItemView for both the closed and drop-down views
 * so they match. An item with id 0 shows the select placeholder string instead of its own text.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Note;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class ChoiceAdapter extends ArrayAdapter<Note> {
    private Context context;
    private int layoutResId;

    public ChoiceAdapter(Context context, int textViewResId, ArrayList<Note> codes) {
        super(context, textViewResId, codes);
        this.context = context;
        this.layoutResId = textViewResId;
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {
        int code = getItem(position).id;
        String title = getItem(position).text;
        String definition = getItem(position).author;

        LayoutInflater lInflater = LayoutInflater.from(context);
        View view = lInflater.inflate(layoutResId, parent, false);

        TextView titleTextView = view.findViewById(R.id.nameTextView);

        if (code == 0) {
            titleTextView.setText(R.string.select);
        } else {
            // In "%1s" the 1 is a minimum width, not an argument index, so arguments go in order:
            // text "Rush" with author "Desk" gives "Rush | Desk", an empty text pads to one space
            // and a null prints "null".
            String text = String.format("%1s | %2s", title, definition);
            titleTextView.setText(text);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }
}
