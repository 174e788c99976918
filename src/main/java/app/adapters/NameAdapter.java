/*
 * Renders NamedCode entries by inflating the given layout and writing the item's name into its
 * nameTextView. Only getView is overridden, so drop-down rows fall back to the base ArrayAdapter
 * behaviour.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.NamedCode;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class NameAdapter extends ArrayAdapter<NamedCode>
{
	private Context context;
	private int layoutId;

	public NameAdapter(Context context, int resource, ArrayList<NamedCode> objects)
	{
		super(context, resource, objects);
		this.context = context;
		this.layoutId = resource;
	}

	public View bindView(int position, View convertView, ViewGroup parent)
	{
		String name = getItem(position).name;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates a fresh row on every call and ignores convertView. The layout must contain
		// nameTextView, or setText fails on a null view.
		View view = inflater.inflate(layoutId, parent, false);
		TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
		nameTextView.setText(name);
		
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindView(position, convertView, parent);
	}
}
