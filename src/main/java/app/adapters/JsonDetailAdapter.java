/*
 * Renders OrderLine rows by inflating the given layout and filling its listViewLinearLayout
 * through FormBuilder.buildFields, using the line's JSON and the column list fixed at
 * construction.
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

import app.model.Invoice;
import app.orders.model.OrderLine;
import tr.com.zentanex.pronicdeysdroid.R;

public class JsonDetailAdapter extends ArrayAdapter<OrderLine>
{
	private Context context;
	private int layoutId;
	private ArrayList<Invoice> fieldList;
	
	public JsonDetailAdapter(Context context, int resource, ArrayList<OrderLine> objects, ArrayList<Invoice> fields)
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
		// Inflates a new row each time and never reuses convertView, so no fields from another
		// line carry over.
		View view = inflater.inflate(layoutId, parent, false);
		// The layout passed to the constructor must define listViewLinearLayout for fillLayout to
		// have a target.
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.listViewLinearLayout);
		FormBuilder.buildFields(context, linearLayout, fieldList, json);
		
		return view;
	}

}
