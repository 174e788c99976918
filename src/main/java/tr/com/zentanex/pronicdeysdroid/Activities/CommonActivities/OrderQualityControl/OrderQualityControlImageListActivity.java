/*
 * Shows, adds and removes quality-control photos for one order fiche, optionally narrowed to one
 * order line, through the server's oqcimage endpoints. onCreate reads the order keys from the
 * intent, wires the list and buttons, then loads the list. Each network call runs in an AsyncTask
 * behind a modal ProgressDialog held in the shared progressDialog field, and the task's
 * onPostExecute dismisses it. Photos come from the camera, which writes to a MediaStore URI kept
 * in imageUri, or from the gallery; onActivityResult reads them fully into bytes and uploads them.
 * A successful upload or delete reloads the list, and long-pressing a thumbnail asks for
 * confirmation and then deletes it by its server id.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.OrderQualityControl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.constants.RequestCodes;
import app.orders.model.ThumbnailItem;
import app.model.Setting;
import app.orders.adapter.QueueImageAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class OrderQualityControlImageListActivity extends AppCompatActivity {
    /**
     * Fiche key from the intent, 0 when the extra is missing; the capture and gallery buttons do
     * nothing unless it is positive.
     */
    private int orderFicheRef;
    /**
     * Filled from getIntExtra with default 0. Every task sends a value of 0 or less as the text
     * "null", which addresses the whole fiche rather than one line.
     */
    private Integer orderLineRef;
    private ListView imageListView;
    private Button captureButton;
    private Button galleryButton;
    private Button backButton;
    /**
     * Target URI for the camera's full-size output. It is written to and read back from the
     * saved-instance Bundle so it survives the activity being recreated while the camera app is in
     * front.
     */
    private Uri imageUri;
    private String ficheNo = null;
    private String itemCode = null;
    private Activity activity;
    /**
     * Shared by all three tasks: each starter stores a new dialog here, and whichever task
     * finishes dismisses the one currently stored.
     */
    protected ProgressDialog progressDialog;

    /**
     * Arguments arrive as (orderFicheRef, orderLineRef, image bytes) in that order and are cast
     * back by position in doInBackground.
     */
    private class UploadImageTask extends AsyncTask<Object, Void, Setting> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(final Setting result) {
            progressDialog.dismiss();

            // A positive Integer in data means the server added the image and triggers a reload;
            // zero or less shows nothing.
            if (result.success) {
                int res = (Integer) result.data;
                if (res > 0) {
                    loadImages();
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }

        @Override
        protected Setting doInBackground(Object... arg0) {
            int argorderficheref = (Integer) arg0[0];
            int argorderlineref = (Integer) arg0[1];


            Setting result = new Setting();
            try {
                // orderlineref encoding, for example: 17 is sent as "17" and 0 as "null".
                // terminalref comes from the shared OrderSelectionState.
                NameValuePair[] nameValuePairs = {
                        new NameValuePair("orderficheref", Integer.toString(argorderficheref)),
                        new NameValuePair("orderlineref", argorderlineref > 0 ? Integer.toString(argorderlineref) : "null"),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                };

                // The image bytes travel as the request body, and the keys travel as request
                // parameters.
                result = ApiClient.postWithParamsAndBody("oqcimage/addimage", nameValuePairs, (byte[]) arg0[2]);
            } catch (Exception e) {
                e.printStackTrace();
                // If the call threw, result is still the fresh Setting created above, and this
                // exception text is what onPostExecute can show in the warning dialog.
                result.message = e.toString();
            }

            return result;
        }

    }

    /**
     * Receives the LOGICALREF of the long-pressed row, which is stored in ThumbnailItem.id.
     */
    private class DeleteImageTask extends AsyncTask<Integer, Void, Setting> {
        @Override
        protected Setting doInBackground(Integer... arg0) {
            // The id comes from ThumbnailItem.id, which LoadImagesTask filled from the row's
            // LOGICALREF.
            int logicalref = arg0[0];
            Setting result = new Setting();
            try {
                NameValuePair[] nameValuePairs = {
                        new NameValuePair("logicalref", Integer.toString(logicalref)),
                };

                result = ApiClient.postWithParams("oqcimage/deleteimage", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(final Setting result) {
            progressDialog.dismiss();

            if (result.success) {
                // A successful result with null data shows nothing.
                if (result.data != null) {
                    int res = (Integer) result.data;
                    // A positive value confirms the deletion: the list is reloaded and a toast is
                    // shown. Zero or less shows the message_33 warning instead.
                    if (res > 0) {
                        loadImages();
                        Toast.makeText(activity, R.string.item_deleted, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogHelper.showMessage(activity, R.string.warning, R.string.message_33);
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }

    /**
     * Takes (orderFicheRef, orderLineRef) and uses the same "null" encoding for a line ref of 0 or
     * less, but sends no terminalref.
     */
    private class LoadImagesTask extends AsyncTask<Integer, Void, Setting> {
        @Override
        protected Setting doInBackground(Integer... arg0) {
            Setting result = new Setting();
            int argorderficheref = arg0[0];
            int argorderlineref = arg0[1];

            try {
                NameValuePair[] nameValuePairs = {
                        new NameValuePair("orderficheref", Integer.toString(argorderficheref)),
                        new NameValuePair("orderlineref", argorderlineref > 0 ? Integer.toString(argorderlineref) : "null"),
                };

                result = ApiClient.postWithParams("oqcimage/getimages", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(final Setting result) {
            progressDialog.dismiss();

            if (result.success) {
                // A fresh list is built on every load and replaces the adapter, so deleted rows
                // disappear without any manual removal.
                ArrayList<ThumbnailItem> imagelist = new ArrayList<>();
                JSONArray jsonArray = (JSONArray) result.data;
                if (jsonArray != null) {
                    try {
                        // A JSONException on any row ends the loop. The rows parsed before it are
                        // still shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ThumbnailItem newImage = new ThumbnailItem();

                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // A row without LOGICALREF is still added, with id and data left at
                            // the ThumbnailItem defaults.
                            if (!jsonObject.isNull("LOGICALREF")) {
                                newImage.id = jsonObject.getInt("LOGICALREF");

                                if (!jsonObject.isNull("ORDERFICHEREF")) {
                                    jsonObject.getInt("ORDERFICHEREF");
                                }
                                if (!jsonObject.isNull("ORDERLINEREF")) {
                                    jsonObject.getInt("ORDERLINEREF");
                                }
                                if (!jsonObject.isNull("IMAGE")) {
                                    // IMAGE holds Base64 text, which is decoded here into the raw
                                    // bytes the adapter displays.
                                    newImage.imageBytes = Base64.decode(jsonObject.getString("IMAGE"), Base64.DEFAULT);
                                }
                            }
                            imagelist.add(newImage);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                QueueImageAdapter commonAdapter = new QueueImageAdapter(
                        activity, R.layout.adapter_order_quality_control_image, imagelist);
                imageListView.setAdapter(commonAdapter);
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }

    private void uploadImage(byte[] data) {

        // The dialog is indeterminate (true) and not cancelable (false), so the user waits until
        // onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                activity.getResources().getString(R.string.please_wait), true, false);
        new UploadImageTask().execute(orderFicheRef, orderLineRef, data);
    }

    private void deleteImage(int logicalref) {
        progressDialog = ProgressDialog.show(activity,
                activity.getResources().getString(R.string.loading),
                activity.getResources().getString(R.string.please_wait), true, false);
        new DeleteImageTask().execute(logicalref);
    }

    /**
     * Inserts an empty MediaStore entry titled with ficheNo and passes its URI as EXTRA_OUTPUT.
     * The camera app then stores the full-size picture there, and onActivityResult reads it back
     * through imageUri instead of through the returned Intent.
     */
    private void captureImage() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, ficheNo);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Prolog.Deys.QualityControl ThumbnailItem");
        imageUri = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, RequestCodes.IMAGE_CAPTURE);
    }

    private void setListeners() {
        // Returning true consumes the long press. The confirmation callback captures the selected
        // item and deletes it by its server id.
        imageListView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListView listView = (ListView) parent;
            final ThumbnailItem selection = (ThumbnailItem) listView.getItemAtPosition(position);
            if (selection != null) {
                DialogHelper.askConfirmation(activity, R.string.delete, R.string.message_32, 0,
                        () -> deleteImage(selection.id)
                );
            }
            return true;
        });

        captureButton.setOnClickListener(arg0 -> {
            if (orderFicheRef > 0) {
                // From API 23 on, permissions are checked at run time. If either is missing, both
                // are requested together and the capture continues in onRequestPermissionsResult,
                // which reads CAMERA at index 0 and storage at index 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                RequestCodes.CAMERA_PERMISSION);
                    } else {
                        captureImage();
                    }
                } else {
                    captureImage();
                }
            }
        });

        galleryButton.setOnClickListener(v -> {
            if (orderFicheRef > 0) {
                Intent openGalleryIntent = new Intent(Intent.ACTION_PICK);
                openGalleryIntent.setType("image/*");
                startActivityForResult(openGalleryIntent, RequestCodes.IMAGE_PICK);
            }
        });

        backButton.setOnClickListener(arg0 -> finish());
    }

    private void bindViews() {
        imageListView = findViewById(R.id.imageListView);
        captureButton = findViewById(R.id.captureButton);
        galleryButton = findViewById(R.id.galleryButton);
        backButton = findViewById(R.id.backButton);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // The extra keys are case-sensitive and must match what the caller put: "Orderficheref",
        // "Orderlineref", "Ficheno", "ItemCode".
        orderFicheRef = intent.getIntExtra("Orderficheref", 0);
        orderLineRef = intent.getIntExtra("Orderlineref", 0);

        ficheNo = intent.getStringExtra("Ficheno");
        itemCode = intent.getStringExtra("ItemCode");
    }

    private void loadImages() {
        progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                activity.getResources().getString(R.string.please_wait), true, false);
        new LoadImagesTask().execute(orderFicheRef, orderLineRef);
    }

    /**
     * Copies the stream in 1024-byte reads until read returns -1, then returns everything read.
     * For example, a 2500-byte stream read as 1024, 1024 and 452 gives a 2500-byte array. It does
     * not close the stream; both callers do that with try-with-resources.
     */
    public byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    protected void updateTitle() {
        String pageTitle;
        // The format is "<photos> - ficheNo" when there is no item code, and "<photos> - ficheNo -
        // itemCode" when there is one.
        if (itemCode == null) {
            pageTitle = String.format("%1$s - %2$s", getString(R.string.photos), ficheNo);
        } else {
            pageTitle = String.format("%1$s - %2$s - %3$s", getString(R.string.photos), ficheNo, itemCode);
        }


        setTitle(pageTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Camera
        if ((requestCode == RequestCodes.IMAGE_CAPTURE) && (resultCode == RESULT_OK)) {
            // The camera result is read from the URI created in captureImage, not from data. An
            // empty read skips the upload, and I/O errors are only logged, so no upload and no
            // dialog follows.
            try (InputStream inputStream = activity.getContentResolver().openInputStream(imageUri)) {
                byte[] imageData = readStream(inputStream);
                if (imageData.length > 0) {
                    uploadImage(imageData);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Gallery
        if ((requestCode == RequestCodes.IMAGE_PICK) && (resultCode == RESULT_OK)) {
            try {
                // For a gallery pick the image URI comes from the returned Intent, and the bytes
                // are read and uploaded the same way as a camera capture.
                Uri imageFromGalleryUri = data.getData();
                try (InputStream inputStream = activity.getContentResolver().openInputStream(imageFromGalleryUri)) {
                    byte[] imageData = readStream(inputStream);
                    if (imageData.length > 0) {
                        uploadImage(imageData);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_quality_control_image_list);
        activity = this;
        // imageUri must be restored before any camera result is delivered, because
        // onActivityResult reads it.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        // The extras must be read before updateTitle and loadImages use them, and the views must
        // be bound before setListeners and the load touch them.
        readIntentExtras();
        bindViews();
        setListeners();
        updateTitle();
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing when the activity goes away while a task is running, so
        // that no window is left attached to a destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == RequestCodes.CAMERA_PERMISSION) {

            // CAMERA, the first permission requested, must be granted. Storage, the second, is
            // needed for the MediaStore insert only before API 29.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && (grantResults[1] == PackageManager.PERMISSION_GRANTED
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                captureImage();
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }

        }
    }
}
