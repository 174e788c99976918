/*
 * Renders ResponsePayload entries by inflating the given layout and filling its
 * listViewLinearLayout through FormBuilder.buildFields, using the payload's JSON and the
 * column list given at construction.
 */
package app.adapters;

import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import app.orders.model.ResponsePayload;

import java.util.ArrayList;

import org.json.JSONObject;

import app.model.Invoice;
import tr.com.zentanex.pronicdeysdroid.R;

public class JsonObjectAdapter extends ArrayAdapter<ResponsePayload>
{
	private Context context;
	private int layoutId;
	private ArrayList<Invoice> fieldList;
	
	public JsonObjectAdapter(Context context, int resource, ArrayList<ResponsePayload> objects, ArrayList<Invoice> fields)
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
		// A new row is inflated on every call and convertView is ignored, so each row is built
		// from nothing.
		View view = inflater.inflate(layoutId, parent, false);
		// The layout resource must define listViewLinearLayout for fillLayout to have a container.
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.listViewLinearLayout);
		FormBuilder.buildFields(context, linearLayout, fieldList, json);
		
		return view;
	}

}
