/*
 * Renders OrderListItem rows by inflating the given layout and passing its listViewLinearLayout, the
 * shared column list and the item's JSON to FormBuilder.buildFields. The columns are fixed at
 * construction and used for every row.
 */
package app.adapters;

import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONObject;

import app.model.OrderListItem;
import app.model.Invoice;
import tr.com.zentanex.pronicdeysdroid.R;

public class JsonListAdapter extends ArrayAdapter<OrderListItem>
{
	private Context context;
	private int layoutId;
	private ArrayList<Invoice> fieldList;
	
	public JsonListAdapter(Context context, int resource, ArrayList<OrderListItem> objects, ArrayList<Invoice> fields)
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
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates a new row on every call and ignores convertView, so fillLayout always starts
		// from an empty layout rather than a recycled one.
		View view = inflater.inflate(layoutId, parent, false);
		// The layout resource must contain listViewLinearLayout; otherwise this is null when it
		// reaches fillLayout.
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.listViewLinearLayout);
		FormBuilder.buildFields(context, linearLayout, fieldList, json);
		
		return view;
	}

}
