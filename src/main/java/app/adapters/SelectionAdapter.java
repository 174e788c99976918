/*
 * Shows TextEntry items as "name | detail" rows in a spinner. An entry with id 0 displays the
 * localized select text instead. bindView builds a new row from the given layout for both the
 * closed view and the drop-down rows.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.TextEntry;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class SelectionAdapter extends ArrayAdapter<TextEntry>
{
	private Context context;
	private int layoutId;

	public SelectionAdapter(Context context, int resource, ArrayList<TextEntry> objects)
	{
		super(context, resource, objects);
		this.context = context;
		this.layoutId = resource;
	}

	public View bindView(int position, View convertView, ViewGroup parent)
	{
		int intValue = getItem(position).logicalRef;
		String name = getItem(position).name;
		String nameAtr = getItem(position).code;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Ignores convertView and inflates a fresh row each time. The layout must contain
		// nameTextView.
		View view = inflater.inflate(layoutId, parent, false);
		TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);

		// id 0 is the "select" placeholder entry
		if (intValue == 0)
		{
			// Resolves the string resource, so the placeholder follows the device language
			// whatever name the entry carries.
			nameTextView.setText(R.string.select);
		}
		else
		{
			// %1s and %2s set a minimum width of 1 and pick no argument index, so the values
			// appear in order. For example, "A" and "B" become "A | B", and a null detail prints
			// as "null".
			nameTextView.setText(String.format("%1s | %2s", name, nameAtr));
		}
		
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return bindView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindView(position, convertView, parent);
	}
}
