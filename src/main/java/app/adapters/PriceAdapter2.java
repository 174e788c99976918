/*
 * Renders PriceItem entries by inflating the given layout and copying the name, definition, price
 * and currency code into four fixed TextViews. A new row is inflated on every call and convertView
 * is never reused.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.PriceItem;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class PriceAdapter2 extends ArrayAdapter<PriceItem>
{
	private Context context;
	private int layoutId;

	public PriceAdapter2(Context context, int resource, ArrayList<PriceItem> objects)
	{
		super(context, resource, objects);
		this.context = context;
		this.layoutId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		String name = getItem(position).name;
		String def = getItem(position).definition;
		Double price = getItem(position).price;
		String curCode = getItem(position).curCode;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layoutId, parent, false);
		// All four ids must exist in the layout passed to the constructor, or the matching setText
		// call fails on a null view.
		TextView nameTextView = (TextView)view.findViewById(R.id.priceNameTextView);
		TextView defTextView = (TextView)view.findViewById(R.id.priceDefinitionTextView);
		TextView priceTextView = (TextView)view.findViewById(R.id.priceTextView);
		TextView curCodeTextView = (TextView)view.findViewById(R.id.curCodeTextView);
		
		nameTextView.setText(name);
		defTextView.setText(def);
		// A missing price shows as empty text. Otherwise Double.toString is used, so 12.5 shows as
		// "12.5", 12 as "12.0", and 12000000 switches to scientific notation as "1.2E7".
		priceTextView.setText(price == null ? "" : Double.toString(price));
		curCodeTextView.setText(curCode);
		
		return view;
	}
	
	
}
