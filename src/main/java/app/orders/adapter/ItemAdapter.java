/*
 * List adapter that shows each Item's code and name, plus its unit and amount when an amount is
 * present.
 */
package app.orders.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Item;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int layoutResId;

    public ItemAdapter(Context context, int layoutResId, ArrayList<Item> headers) {
        super(context, layoutResId, headers);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String code = getItem(position).itemCode;
        String name = getItem(position).itemName;
        String unitCode = getItem(position).unitCode;
        // Kept boxed so that a missing amount stays null and selects the branch below.
        Double amount = getItem(position).amount;
        LayoutInflater inflatter = LayoutInflater.from(context);
        // Rows are inflated fresh on each call, so views hidden for one item never carry over to
        // another.
        convertView = inflatter.inflate(layoutResId, parent, false);
        TextView codeTextView = (TextView) convertView.findViewById(R.id.itemCodeTextView);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.itemNameTextView);
        TextView amountCaptionTextView = (TextView) convertView.findViewById(R.id.amountCaptionTextView);
        TextView groupNameTextView = (TextView) convertView.findViewById(R.id.unitCodeTextView);
        TextView amountTextView = (TextView) convertView.findViewById(R.id.stlAmountTextView);
        codeTextView.setText(code);
        nameTextView.setText(name);
        // With no amount, the caption, unit and amount views are removed from the layout and the
        // row shows only code and name.
        if (amount == null) {
            amountCaptionTextView.setVisibility(View.GONE);
            groupNameTextView.setVisibility(View.GONE);
            amountTextView.setVisibility(View.GONE);
        } else {
            // The unit code goes into unitCodeTextView; for example, amount 12.5 with unit "KG"
            // shows "KG" and "12.5".
            groupNameTextView.setText(unitCode);
            amountTextView.setText(amount == null ? "" : Double.toString(amount));
        }
        return convertView;
    }
}
