/*
 * Lets the user pick a location code by typing it, by a hardware scanner, by a camera scan or from
 * a server-loaded list, and returns it together with a lock flag. onCreate reads the branch, the
 * source index and whether to show the list. When the list is wanted, LoadLocationsTask posts
 * branch and sourceindex to "order/locationfill" and fills the list with Lot rows. Typed, scanned
 * and listed codes all end in returnResult followed by finish. The hardware scanner in AppSettings
 * gets its listener and starts in onResume and stops in onPause, so it feeds this screen only
 * while it is in the foreground.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.orders.adapter.NameAdapter;
import app.model.Setting;
import app.model.Lot;
import app.constants.ResultCodes2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class LocationDialogActivity extends AppCompatActivity {

    private Activity activity;

    private ListView locationListView;

    private EditText barcodeEditText;
    private Button readModeButton;

    private Button okButton;
    private Button cancelButton;

    /**
     * These request parameters come from the "Branch" and "Sourceindex" extras and are 0 when
     * absent.
     */
    private int branch = 0;
    private int sourceIndex = 0;

    private CheckBox lockCheckBox;

    /**
     * Starts at 0 and is reset after a load to 0, or to -1 for an empty list. When no list is
     * loaded, no adapter is set and OK finds no row.
     */
    private int selectedPosition = 0;

    private ProgressDialog progressDialog;

    /**
     * When false, no request is made and no progress dialog is created. The list then stays empty,
     * and only typed or scanned codes can be returned.
     */
    private boolean showLocationList;


    private IntentIntegrator readerController;
    /**
     * Set before a camera scan is launched and cleared when the scan returns no data. stopReader
     * launches the scan only while it is true.
     */
    private boolean readerActive;
    private InputMethodManager inputMethodManager;

    private void handleLocationCode(String locationCode) {

        // A null or empty code from any source clears the field and puts focus back for the next
        // read instead of closing the dialog.
        if (locationCode == null || locationCode.isEmpty()) {
            barcodeEditText.setText(null);
            clearInput();
            return;
        }

        // returnResult must run before finish so the result is already set when the activity
        // closes.
        returnResult(locationCode);
        finish();
    }

    private void returnResult(String locationCode) {

        Intent intent = new Intent();
        intent.putExtra("LocationCode", locationCode);
        // The lock checkbox state is sent with every returned code, whichever input produced it.
        intent.putExtra("IsLocked", lockCheckBox.isChecked());

        setResult(ResultCodes2.SELECTED, intent);
    }

    private void initInputMethod() {

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void startScanner() {
        AppSettings.scanner.start();
    }

    private void setListeners() {

        locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setSelected(true);
                selectedPosition = position;
            }
        });

        barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter with non-empty text submits. Returning false otherwise lets the
                // EditText handle the key normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (barcodeEditText.getText().length() > 0) {
                        handleLocationCode(barcodeEditText.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        barcodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the view reports pressed, the tap switches the field to text input, selects
                // all and forces the soft keyboard. This undoes the TYPE_NULL state set by
                // onCreate and clearInput.
                if (v.isPressed()) {
                    barcodeEditText.setSelection(0, barcodeEditText.getText().length());
                    barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        readModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startReader only builds the IntentIntegrator on first use. stopReader is the
                // call that launches the camera scan, because readerActive is true at this point.
                readerActive = true;
                startReader();
                stopReader();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLocation();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void findViews() {
        locationListView = (ListView) findViewById(R.id.locationListView);

        barcodeEditText = (EditText) findViewById(R.id.barcodeEditText);
        readModeButton = (Button) findViewById(R.id.readModeButton);

        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        lockCheckBox = (CheckBox) findViewById(R.id.lockLacationCheckBox);
    }

    private void clearInput() {
        // TYPE_NULL plus hiding the keyboard leaves the field focused without a soft keyboard.
        // Selecting all means the next typed text replaces the old.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);

        barcodeEditText.setSelection(0, barcodeEditText.getText().length());
        barcodeEditText.requestFocus();
    }

    private void readIntent() {

        Intent intent = getIntent();
        branch = intent.getIntExtra("Branch", 0);
        sourceIndex = intent.getIntExtra("Sourceindex", 0);

        showLocationList = intent.getBooleanExtra("ShowLocationListParam", false);
    }

    private void loadLocations() {

        if (showLocationList) {

            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);

            new LoadLocationsTask().execute();
        }

    }

    private class LoadLocationsTask extends AsyncTask<Integer, Void, Setting> {

        @Override
        protected Setting doInBackground(Integer... voids) {

            Setting result = new Setting();
            try {

                String url = String.format("order/locationfill");

                result = ApiClient.postWithParams(url, new NameValuePair[]{

                        new NameValuePair("branch", Integer.toString(branch)),
                        new NameValuePair("sourceindex", Integer.toString(sourceIndex))

                });

            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {

            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success) {

                ArrayList<Lot> lots = new ArrayList<>();

                if (result.data != null) {

                    JSONArray jsonArray = (JSONArray) result.data;

                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            Lot lot = new Lot();

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // getInt and getString throw when LOGICALREF or CODE is missing. The
                            // catch below then ends the loop, keeping the rows read so far.
                            lot.id = jsonObject.getInt("LOGICALREF");
                            // CODE is what selectLocation returns as the location code; the id is
                            // not sent back.
                            lot.name = jsonObject.getString("CODE");

                            lots.add(lot);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                selectedPosition = lots.size() > 0 ? 0 : -1;

                NameAdapter nameAdapter = new NameAdapter(activity, R.layout.adapter_selection_comboboxitem, lots);
                locationListView.setAdapter(nameAdapter);

                // After the list loads, focus returns to the code field with the keyboard hidden.
                clearInput();

            } else if (result.message != null) {

                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }

    private void startReader() {

        readerActive = true;

        // One IntentIntegrator is kept for the activity's lifetime, while readerActive is still
        // set to true on every call.
        if (readerController != null) {
            return;
        }

        readerController = new IntentIntegrator(activity);
        readerController.setBeepEnabled(false);
        // The scan uses camera 0 with locked orientation and no beep, and opens
        // BarcodeCaptureActivity as its capture screen.
        readerController.setCameraId(0);
        readerController.setOrientationLocked(true);

        readerController.setCaptureActivity(BarcodeCaptureActivity.class);
    }

    private void selectLocation() {

        if (selectedPosition >= 0) {

            Lot lot = (Lot) locationListView.getItemAtPosition(selectedPosition);

            if (lot != null) {
                returnResult(lot.name);
                finish();
            }
        }
    }

    private void stopReader() {

        if (readerActive) {
            // initiateScan starts the capture activity, and its reply arrives in onActivityResult.
            readerController.initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // no data means the camera scan returned nothing
        if (data != null) {

            IntentResult barcodeCaptureResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            // When the scan holds no contents, nothing happens and readerActive stays set.
            if (barcodeCaptureResult.getContents() != null) {
                handleLocationCode(barcodeCaptureResult.getContents());
            }
        }
        else {
            readerActive = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_dialog);

        activity = this;

        readIntent();

        initInputMethod();

        findViews();
        setListeners();
        loadLocations();

        // This runs last so the field starts without a soft keyboard. clearInput sets the same
        // type again after a load or an empty code.
        barcodeEditText.setInputType(InputType.TYPE_NULL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, which registers the listener again each time, so the shared scanner
        // stops delivering codes while this screen is in the background.
        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every scanner reply goes through handleLocationCode, so a non-empty read returns at once
        // and ends the dialog.
        AppSettings.scanner.setListener((response) -> handleLocationCode(response));
        startScanner();
    }
}
