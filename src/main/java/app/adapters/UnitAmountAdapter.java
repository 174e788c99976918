/*
 * Renders WeightRecord entries as a unit code and an amount in two TextViews of the given layout.
 * Only getView is overridden, so drop-down rows fall back to the base ArrayAdapter behaviour.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.orders.model.WeightRecord;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class UnitAmountAdapter extends ArrayAdapter<WeightRecord>
{
	private Context context;
	private int layoutId;

	public UnitAmountAdapter(Context context, int resource, ArrayList<WeightRecord> objects)
	{
		super(context, resource, objects);
		this.context = context;
		this.layoutId = resource;
	}

	public View bindView(int position, View convertView, ViewGroup parent)
	{
		String unitCode = getItem(position).name;
		// Read into a primitive double, so the amount text always holds a number.
		double amount = getItem(position).amount;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflates a new row on every call and ignores convertView. The layout must define
		// unitCodeTextView and amountTextView.
		View view = inflater.inflate(layoutId, parent, false);
		TextView textUnitCode = (TextView)view.findViewById(R.id.unitCodeTextView);
		TextView textAmount = (TextView)view.findViewById(R.id.amountTextView);
		
		textUnitCode.setText(unitCode);
		// Double.toString always shows at least one decimal: 2 becomes "2.0" and 0.5 becomes
		// "0.5".
		textAmount.setText(Double.toString(amount));
		
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindView(position, convertView, parent);
	}
	
	
}
