/*
 * Renders ItemRow entries by inflating the given layout, putting the item's queue number into
 * queueNrTextView and passing the item's JSON and the shared column list to
 * FormBuilder.buildFields for the rest of the row.
 */
package app.adapters;

import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.orders.model.ItemRow;

import java.util.ArrayList;

import org.json.JSONObject;

import app.model.Invoice;
import tr.com.zentanex.pronicdeysdroid.R;

public class QueueNumberAdapter extends ArrayAdapter<ItemRow>
{
	private Context context;
	private int layoutId;
	private ArrayList<Invoice> fieldList;
	public QueueNumberAdapter(Context context, int resource, ArrayList<ItemRow> objects, ArrayList<Invoice> fields)
	{
		super(context, resource, objects);
		this.context = context;
		this.layoutId = resource;
		this.fieldList = fields;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		JSONObject json = getItem(position).json;
		// The number shown comes from the item itself, not from the row position, so it stays the
		// same if the list is reordered or filtered.
		int queNr = getItem(position).rowIndex;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates a new row on every call and ignores convertView.
		View view = inflater.inflate(layoutId, parent, false);
		// The layout must provide both queueNrTextView and listViewLinearLayout.
		TextView textView = (TextView)view.findViewById(R.id.queueNrTextView);
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.listViewLinearLayout);
		textView.setText(Integer.toString(queNr));
		FormBuilder.buildFields(context, linearLayout, fieldList, json);
		
		return view;
	}
}
