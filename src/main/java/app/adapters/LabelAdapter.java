package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.QuantityRecord;

import java.util.ArrayList;

/**
 * Shows QuantityRecord items in a spinner by taking the base ArrayAdapter's TextView row and
 * setting its text to the record's name, the same way for the closed view and the drop-down rows.
 */
public class LabelAdapter extends ArrayAdapter<QuantityRecord>
{
	public LabelAdapter(Context context, int resourceId, ArrayList<QuantityRecord> qtyList)
	{
		super(context, resourceId, qtyList);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Uses super.getView here, so the drop-down rows use the same resource as the closed view.
		// That resource must be a bare TextView.
		TextView v = (TextView) super.getView(position, convertView, parent);
		v.setText(getItem(position).name);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView v = (TextView) super.getView(position, convertView, parent);
		v.setText(getItem(position).name);
		return v;
	}

}
