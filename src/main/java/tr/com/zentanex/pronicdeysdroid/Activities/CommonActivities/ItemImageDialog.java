/*
 * Shows an image from raw encoded bytes in a fullscreen, immersive dialog with a zoomable view, a
 * progress bar and a close button. onCreate starts ImageDecodeTask on the thread pool. The task
 * reads only the image bounds, picks a power-of-two sample size that keeps the bitmap within an
 * edge limit and a memory limit, and then decodes. A result is used only while the dialog is
 * showing and the task is still the one held in loadTask. onStop cancels the task and clears that
 * field, so late bitmaps are recycled. A null result from empty, unreadable or failed input shows
 * the error text.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import tr.com.zentanex.pronicdeysdroid.Common.ZoomImageView;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemImageDialog extends Dialog {
    private final byte[] imageBytes;
    private final String description;
    @Nullable private ZoomImageView imageView;
    @Nullable private ProgressBar progressBar;
    @Nullable private TextView errorView;
    /**
     * The task currently allowed to deliver a bitmap. onPostExecute and onStop set it to null, and
     * onPostExecute compares against it to reject stale results.
     */
    @Nullable private ImageDecodeTask loadTask;

    public ItemImageDialog(@NonNull Context context, @Nullable byte[] imageBytes,
            @Nullable String description) {
        // A fullscreen theme with no title bar, so the image can use the whole screen.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.imageBytes = imageBytes;
        this.description = description;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_item_image);

        imageView = findViewById(R.id.fullscreenImageView);
        imageView.setContentDescription(description);
        progressBar = findViewById(R.id.loadingProgressBar);
        errorView = findViewById(R.id.errorTextView);
        ImageButton closeButton = findViewById(R.id.closeImageButton);
        closeButton.setOnClickListener(v -> dismiss());

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Hides the navigation and status bars. The sticky immersive flag lets them reappear
            // briefly on a swipe and then hide again.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        loadTask = new ImageDecodeTask(this, imageBytes);
        // Runs on the thread pool, so decoding is not queued behind other AsyncTasks on the
        // default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStop() {
        ImageDecodeTask task = loadTask;
        if (task != null) {
            // Passing false does not interrupt a decode already running; doInBackground checks
            // isCancelled between steps, and onCancelled recycles any bitmap that still comes
            // back.
            task.cancel(false);
            loadTask = null;
        }
        ZoomImageView currentImageView = imageView;
        if (currentImageView != null) {
            // Drops the view's reference to the shown image when the dialog stops.
            currentImageView.setImageDrawable(null);
        }
        super.onStop();
    }

    private static final class ImageDecodeTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Upper bound on decoded pixel memory, 16 MiB, before the heap-based limit below is
         * applied.
         */
        private static final long MAX_BITMAP_BYTES = 16L * 1024L * 1024L;
        private static final int MAX_BITMAP_EDGE = 2048;
        /**
         * Four bytes per pixel, as in the default ARGB_8888 configuration, used to estimate
         * decoded size.
         */
        private static final int BYTES_PER_PIXEL = 4;

        /**
         * A weak reference, so a pending decode does not keep a dismissed dialog reachable; a
         * collected dialog just causes the result to be recycled.
         */
        private final WeakReference<ItemImageDialog> dialogReference;
        private final byte[] imageBytes;

        ImageDecodeTask(@NonNull ItemImageDialog dialog, @Nullable byte[] imageBytes) {
            dialogReference = new WeakReference<>(dialog);
            this.imageBytes = imageBytes;
        }

        @Nullable
        @Override
        protected Bitmap doInBackground(Void... voids) {
            if (imageBytes == null || imageBytes.length == 0 || isCancelled()) {
                return null;
            }
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Reads only the header to get the width and height, without allocating pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
                // A non-positive size means the bytes could not be read as an image; null makes
                // the error text appear.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || isCancelled()) {
                    return null;
                }

                // Takes the smaller of 16 MiB and an eighth of the heap limit, so small heaps get
                // a tighter budget.
                long imageByteBudget = Math.min(MAX_BITMAP_BYTES,
                        Runtime.getRuntime().maxMemory() / 8L);
                int sampleSize = 1;
                // Double the sample size until the decoded bitmap fits both edge and memory limits
                while (true) {
                    // Rounds up as (w + s - 1) / s, so a 5000 x 3000 image checks 5000, 2500 and
                    // then 1250 x 750 wide. With a 16 MiB budget it stops at sample size 4, since
                    // 1250 * 750 * 4 = 3,750,000 bytes.
                    long sampledWidth = ((long) bounds.outWidth + sampleSize - 1L) / sampleSize;
                    long sampledHeight = ((long) bounds.outHeight + sampleSize - 1L) / sampleSize;
                    boolean withinDimensions = sampledWidth <= MAX_BITMAP_EDGE
                            && sampledHeight <= MAX_BITMAP_EDGE;
                    boolean withinMemoryBudget =
                            sampledWidth * sampledHeight * BYTES_PER_PIXEL <= imageByteBudget;
                    if (withinDimensions && withinMemoryBudget) {
                        break;
                    }
                    // Doubling keeps the size a power of two. The loop ends because the sampled
                    // size shrinks toward 1 x 1.
                    sampleSize *= 2;
                }
                if (isCancelled()) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            } catch (RuntimeException | OutOfMemoryError exception) {
                Log.w("ItemImageDialog", "Unable to decode fullscreen image",
                        exception);
                return null;
            }
        }

        @Override
        protected void onCancelled(@Nullable Bitmap bitmap) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        @Override
        protected void onPostExecute(@Nullable Bitmap bitmap) {
            ItemImageDialog dialog = dialogReference.get();
            // Recycles and drops the result if the dialog is gone, hidden, or has replaced or
            // cleared this task through onStop.
            if (dialog == null || !dialog.isShowing() || dialog.loadTask != this) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }

            // Cleared before showing the result, so onStop will not try to cancel a finished task.
            dialog.loadTask = null;
            dialog.progressBar.setVisibility(View.GONE);
            // A null bitmap leaves the image empty and shows the error text instead.
            if (bitmap == null) {
                dialog.errorView.setVisibility(View.VISIBLE);
            } else {
                dialog.imageView.setBitmap(bitmap);
            }
        }
    }
}
