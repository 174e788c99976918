/*
 * Spinner adapter that labels each RemoteRecord from its JSON. The closed view shows the firstKey
 * value and is tagged with the secondKey value, while drop-down rows show only the firstKey value.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.RemoteRecord;

public class JsonFieldAdapter extends ArrayAdapter<RemoteRecord> {
    private String firstKey;
    private String secondKey;

    public JsonFieldAdapter(Context context, int layoutResourceId, List<RemoteRecord> data, String firstKey, String secondKey) {
        super(context, layoutResourceId, data);
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Relies on ArrayAdapter's default view, so the layout's root must be a TextView for this
        // cast.
        TextView view = (TextView) super.getView(position, convertView, parent);
        JSONObject json = getItem(position).json;
        String value = "";
        // A missing or null key leaves the text empty.
        if (!json.isNull(this.firstKey)) {
            try {
                value = json.getString(this.firstKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        view.setText(value);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        JSONObject json = getItem(position).json;
        String value = "";
        String key = "";
        // For example, {"CODE":"A1","REF":"7"} with keys CODE and REF gives the text "A1" and the
        // tag "7". A failed read keeps the values gathered before it.
        try {
            if (!json.isNull(this.firstKey))
                value = json.getString(this.firstKey);
            if (!json.isNull(this.secondKey))
                key = json.getString(this.secondKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        view.setText(value);
        // The tag lets callers read the second value from the selected view.
        view.setTag(key);
        return view;
    }
}
