package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.UnitCodeInfo;

import java.util.List;

/**
 * Shows UnitCodeInfo items in a spinner by taking the base ArrayAdapter's TextView row and
 * replacing its text with the item's name, the same way for the closed view and the drop-down.
 */
public class SimpleTextAdapter extends ArrayAdapter<UnitCodeInfo>
{
	public SimpleTextAdapter(Context context, int textViewResourceId, List<UnitCodeInfo> objects)
	{
		super(context, textViewResourceId, objects);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Uses super.getView rather than super.getDropDownView, so the drop-down rows share the
		// closed view's resource. That resource must be a bare TextView.
		TextView v = (TextView) super.getView(position, convertView, parent);
		v.setText(getItem(position).code);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView v = (TextView) super.getView(position, convertView, parent);
		v.setText(getItem(position).code);
		return v;
	}

}
