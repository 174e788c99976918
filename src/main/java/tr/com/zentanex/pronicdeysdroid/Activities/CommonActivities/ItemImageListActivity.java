/*
 * Shows the photos of one item as a list of thumbnails. The item reference and code come from the
 * launching intent. A background task posts them, with the session's lgsetRef, to order/getimages
 * and decodes each Base64 LDATA entry into bytes for a ThumbnailAdapter. Tapping a row opens an
 * ItemImageDialog with that row's bytes and replaces any dialog already open. The blocking
 * progress dialog is dismissed when the task finishes while the activity is alive, or in onDestroy.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.ThumbnailAdapter;
import app.orders.model.ConfigEntry;
import app.orders.model.ThumbnailItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemImageListActivity extends AppCompatActivity {
    private Button backButton;
    private ListView listView;
    protected ProgressDialog progressDialog;
    /**
     * At most one image dialog is kept here; it is dismissed before a new one is made and again in
     * onDestroy.
     */
    private ItemImageDialog imageDialog;

    private Activity activity;
    private int itemRef;
    private String itemCode;

    private void setListeners() {
        backButton.setOnClickListener(view -> finish());

        listView.setOnItemClickListener((adapterView, view, position, l) -> {
            ThumbnailItem item = (ThumbnailItem) listView.getItemAtPosition(position);
            // Rows with null or empty image bytes open nothing.
            if (item != null && item.imageBytes != null && item.imageBytes.length > 0) {
                if (imageDialog != null) {
                    imageDialog.dismiss();
                }
                imageDialog = new ItemImageDialog(activity, item.imageBytes, itemCode);
                imageDialog.show();
            }
        });
    }

    private void findViews() {
        listView = findViewById(R.id.resultListView);
        backButton = findViewById(R.id.backButton);
    }

    private void readIntent() {
        Intent intent = getIntent();
        // A missing extra gives itemRef 0 and a null itemCode, which String.format prints as the
        // text null in the title.
        itemRef = intent.getIntExtra("Itemref", 0);
        itemCode = intent.getStringExtra("ItemCode");
    }

    private void loadImages() {
        // The dialog is indeterminate and not cancelable, so the user waits until onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        new LoadImagesTask().execute(itemRef);
    }

    protected void updateTitle() {
        // Example: if the photos string resolves to Photos and itemCode is A100, the title becomes
        // "Photos - A100".
        setTitle(String.format(
                "%1$s - %2$s",
                getString(R.string.photos),
                itemCode
        ));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        activity = this;

        // readIntent must come before updateTitle and loadImages, which read itemCode and itemRef;
        // findViews must come before setListeners, which uses the views.
        readIntent();
        findViews();
        setListeners();
        updateTitle();
        loadImages();
    }

    @Override
    protected void onDestroy() {
        if (imageDialog != null) {
            imageDialog.dismiss();
            imageDialog = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class LoadImagesTask extends AsyncTask<Integer, Void, ConfigEntry> {
        /**
         * Filled on the worker thread and read only in onPostExecute, which runs after
         * doInBackground returns, so the list is complete when shown.
         */
        private final ArrayList<ThumbnailItem> images = new ArrayList<>();

        @Override
        protected ConfigEntry doInBackground(Integer... params) {
            ConfigEntry response = new ConfigEntry();
            try {
                response = ApiClient.postForm(
                        "order/getimages",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("itemref", Integer.toString(params[0]))
                        }
                );
                // A failed reply is returned unchanged, so the server's message reaches the alert.
                if (!response.success) {
                    return response;
                }
                // A success without an array is routed through the catch below into the generic
                // failure.
                if (!(response.data instanceof JSONArray)) {
                    throw new JSONException("Expected an image array in Data.");
                }

                JSONArray jsonArray = (JSONArray) response.data;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Null, blank or empty-decoding LDATA entries are skipped, so the list can be
                    // shorter than the array.
                    if (jsonObject.isNull("LDATA")) {
                        continue;
                    }

                    String imageBase64 = jsonObject.getString("LDATA");
                    if (imageBase64.trim().isEmpty()) {
                        continue;
                    }

                    // Flag 0 is Base64.DEFAULT; malformed input throws, and the catch then fails
                    // the whole load.
                    byte[] imageBuffer = Base64.decode(imageBase64, 0);
                    if (imageBuffer.length <= 0) {
                        continue;
                    }

                    ThumbnailItem item = new ThumbnailItem();
                    item.imageBytes = imageBuffer;
                    images.add(item);
                }
            } catch (Exception e) {
                // Any exception marks the result failed with the message_66 text, so the user sees
                // one alert and no list, even if some images were decoded.
                response.success = false;
                response.message = getString(R.string.message_66);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            // The task can finish after the user has left, and then no dialog or view is touched.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!result.success) {
                DialogHelper.showMessage(activity, R.string.warning, result.message != null ? result.message : getString(R.string.message_66));
                return;
            }
            ThumbnailAdapter adapter = new ThumbnailAdapter(activity, R.layout.adapter_order_quality_control_image, images);
            listView.setAdapter(adapter);
        }
    }
}
