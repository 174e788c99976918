/*
 * Shows each Ticket as one text line, routing both the closed and drop-down views through
 * createItemView so they match. A ticket numbered 0 shows the select placeholder string; any other
 * number shows its title and note.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Ticket;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class OptionAdapter extends ArrayAdapter<Ticket> {
    private Context context;
    private int layoutResId;

    public OptionAdapter(Context context, int textViewResId, ArrayList<Ticket> codes) {
        super(context, textViewResId, codes);
        this.context = context;
        this.layoutResId = textViewResId;
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {
        int code = getItem(position).number;
        String title = getItem(position).title;
        String definition = getItem(position).note;

        LayoutInflater lInflater = LayoutInflater.from(this.context);
        View view = lInflater.inflate(this.layoutResId, parent, false);

        TextView titleTextView = view.findViewById(R.id.nameTextView);

        // Only the number decides the placeholder, so a zero-numbered ticket hides whatever title
        // and note it carries.
        if (code == 0) {
            titleTextView.setText(R.string.select);
        } else {
            // "%1s" sets a minimum width of 1, not an argument index, so title "Late" and note
            // "Gate" give "Late | Gate"; a null prints "null".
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
