/*
 * Shows LocationInfo items in a spinner-style list by letting the base ArrayAdapter build its
 * TextView row and then replacing the text with the item's name, plus its quantity when that
 * quantity is positive. The closed view and the drop-down rows are formatted the same way.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.LocationInfo;

import java.util.List;

public class LabelValueAdapter extends ArrayAdapter<LocationInfo>
{
	public LabelValueAdapter(Context context, int textViewResourceId,
			List<LocationInfo> objects)
	{
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Calls super.getView rather than super.getDropDownView, so drop-down rows use the same
		// resource as the closed view. The cast needs that resource to be a bare TextView.
		TextView v = (TextView) super.getView(position, convertView, parent);

		String name = getItem(position).code;
		Double quantity = getItem(position).amount;

		// Null, zero or negative quantities show only the name. For example, name "A" with
		// quantity 3.456 becomes "A (3.46)", using the default locale's decimal separator.
		if (quantity != null && quantity > 0.0)
		{
			String label = String.format("%1$s (%2$.2f)", name, quantity);
			v.setText(label);
		}
		else
		{
			v.setText(name);
		}

		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView v = (TextView) super.getView(position, convertView, parent);

		String name = getItem(position).code;
		Double quantity = getItem(position).amount;

		if (quantity != null && quantity > 0.0)
		{
			String label = String.format("%1$s (%2$.2f)", name, quantity);
			v.setText(label);
		}
		else
		{
			v.setText(name);
		}

		return v;
	}
}
