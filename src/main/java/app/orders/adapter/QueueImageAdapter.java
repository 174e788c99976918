/*
 * Shows each ThumbnailItem as a one-based sequence number beside an image decoded from its bytes.
 * Both the closed and drop-down views go through createItemView, which inflates a new row and
 * decodes the bitmap again on every call.
 */
package app.orders.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.orders.model.ThumbnailItem;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class QueueImageAdapter extends ArrayAdapter<ThumbnailItem> {
    private Context context;
    private int layoutResId;

    public QueueImageAdapter(Context context, int textViewResId, ArrayList<ThumbnailItem> details) {
        super(context, textViewResId, details);
        this.context = context;
        this.layoutResId = textViewResId;
    }

    public View createItemView(int position, View convertView, ViewGroup parent) {
        byte[] blob = getItem(position).imageBytes;

        LayoutInflater lInflater = LayoutInflater.from(this.context);
        View view = lInflater.inflate(this.layoutResId, parent, false);

        TextView queueTextView = view.findViewById(R.id.queueTextView);
        ImageView imageView = view.findViewById(R.id.qclineImageView);

        // The number is the list position plus one, so the first item shows "1" whatever the item
        // holds.
        queueTextView.setText(Integer.toString(position + 1));
        // The whole array is decoded; BitmapFactory returns null for bytes it cannot decode, which
        // leaves the ImageView empty.
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(blob, 0, blob.length));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }
}
