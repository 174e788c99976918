/*
 * Lists thumbnail images, each labelled with its one-based position, and decodes each item's image
 * bytes into a downscaled Bitmap off the UI thread. bindView reuses rows through a
 * ThumbnailViewHolder kept in the view tag. It shows a cached bitmap at once when one exists, and
 * otherwise starts a ThumbnailLoadTask on the serial AsyncTask executor. The adapter and its tasks
 * share one LruCache. The holder's current imageData and loadTask let a finished task check
 * whether its row still wants the result.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.orders.model.ThumbnailItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.R;

public class ThumbnailAdapter extends ArrayAdapter<ThumbnailItem> {
	private final LayoutInflater inflater;
	private final int layoutId;
	private final int maxWidth;
	private final int maxHeight;
	/**
	 * byte[] keys compare by identity, so only the same array instance gets a cache hit; equal
	 * contents in another array do not.
	 */
	private final LruCache<byte[], Bitmap> cache;

	public ThumbnailAdapter(Context context, int layoutId, ArrayList<ThumbnailItem> items) {
		super(context, layoutId, items);
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		// Caps the decode size at the screen width and at roughly 100dp of height. Each bound is
		// kept between 1 and 1024 pixels.
		this.maxWidth = Math.max(1, Math.min(1024, context.getResources().getDisplayMetrics().widthPixels));
		this.maxHeight = Math.max(1, Math.min(1024, Math.round(100f * context.getResources().getDisplayMetrics().density)));

		// The budget is in bytes, because sizeOf counts bitmap allocation bytes. It is one
		// sixteenth of the heap limit, capped at 4 MiB; for example, a 256 MiB heap gives 4 MiB
		// and a 32 MiB heap gives 2 MiB.
		int cacheSize = (int) Math.min(4 * 1024 * 1024L, Math.max(1, Runtime.getRuntime().maxMemory() / 16L));
		this.cache = new LruCache<byte[], Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(byte[] key, Bitmap value) {
				return value.getAllocationByteCount();
			}
		};
	}
	
	public View bindView(int position, View view, ViewGroup parent) {
		ThumbnailViewHolder holder;
		if (view != null && view.getTag() instanceof ThumbnailViewHolder) {
			holder = (ThumbnailViewHolder) view.getTag();
		} else {
			view = inflater.inflate(layoutId, parent, false);
			holder = new ThumbnailViewHolder(view);
			view.setTag(holder);
		}

		holder.queueTextView.setText(Integer.toString(position + 1));

		ThumbnailItem item = getItem(position);
		byte[] imageData = item == null ? null : item.imageBytes;
		// If this row already shows this exact array, it returns early. This avoids cancelling and
		// restarting a load when the list re-binds the same position.
		if (holder.bound && holder.imageData == imageData) {
			return view;
		}

		// A previous load for a recycled row is cancelled, and its onPostExecute would also ignore
		// the result because loadTask no longer points to it.
		if (holder.loadTask != null) {
			holder.loadTask.cancel(false);
			holder.loadTask = null;
		}
		holder.bound = true;
		holder.imageData = imageData;
		// Clears the old picture so a recycled row never briefly shows another item's image while
		// the new one loads.
		holder.imageView.setImageDrawable(null);

		if (imageData == null || imageData.length == 0) {
			holder.imageView.setImageResource(android.R.drawable.ic_menu_report_image);
			return view;
		}

		Bitmap cachedBitmap = cache.get(imageData);
		if (cachedBitmap != null) {
			holder.imageView.setImageBitmap(cachedBitmap);
			return view;
		}

		holder.loadTask = new ThumbnailLoadTask(holder, imageData, cache, maxWidth, maxHeight);
		// Runs on the serial executor, so thumbnails decode one at a time, in the order they were
		// requested.
		holder.loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		return view;
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		return bindView(position, view, parent);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return bindView(position, view, parent);
	}

	/**
	 * Kept in the row's tag. imageData and loadTask record what the row currently expects, and
	 * bound separates a fresh holder from one that has already been bound to a null image.
	 */
	private static class ThumbnailViewHolder {
		final TextView queueTextView;
		final ImageView imageView;
		byte[] imageData;
		boolean bound;
		ThumbnailLoadTask loadTask;

		ThumbnailViewHolder(View itemView) {
			this.queueTextView = itemView.findViewById(R.id.queueTextView);
			this.imageView = itemView.findViewById(R.id.qclineImageView);
		}
	}

	private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Held weakly, so a pending task does not keep a discarded row's views alive.
		 */
		private final WeakReference<ThumbnailViewHolder> holderRef;
		private final byte[] imageBytes;
		private final LruCache<byte[], Bitmap> cache;
		private final int maxWidth;
		private final int maxHeight;

		ThumbnailLoadTask(ThumbnailViewHolder holder, byte[] imageBytes, LruCache<byte[], Bitmap> cache, int maxWidth,
				int maxHeight) {
			this.holderRef = new WeakReference<ThumbnailViewHolder>(holder);
			this.imageBytes = imageBytes;
			this.cache = cache;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			if (isCancelled()) {
				return null;
			}

			// Checks the cache again in case an earlier queued task decoded the same array first.
			Bitmap cachedBitmap = cache.get(imageBytes);
			if (cachedBitmap != null) {
				return cachedBitmap;
			}

			try {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
				// The first decode reads only the dimensions. Non-positive sizes mean the bytes
				// could not be parsed as an image.
				if (isCancelled() || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
					return null;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// Doubles the sample size until both dimensions fit, using integer division. For
				// example, 3000x2000 with a 1080x263 bound goes 1, 2, 4, 8, giving 375x250.
				while (bounds.outWidth / options.inSampleSize > maxWidth
						|| bounds.outHeight / options.inSampleSize > maxHeight) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;

				if (isCancelled()) {
					return null;
				}
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
				// A bitmap decoded after cancellation is still returned but is not cached.
				if (bitmap != null && !isCancelled()) {
					cache.put(imageBytes, bitmap);
				}
				return bitmap;
			} catch (RuntimeException | OutOfMemoryError exc) {
				Log.w("QualityControlImages", "Unable to decode image thumbnail", exc);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ThumbnailViewHolder holder = holderRef.get();
			// Drops the result if the row is gone, has started a newer task, or now expects
			// different bytes.
			if (holder == null || holder.loadTask != this || holder.imageData != imageBytes) {
				return;
			}

			holder.loadTask = null;
			if (bitmap == null) {
				holder.imageView.setImageResource(android.R.drawable.ic_menu_report_image);
			} else {
				holder.imageView.setImageBitmap(bitmap);
			}
		}
	}
}
