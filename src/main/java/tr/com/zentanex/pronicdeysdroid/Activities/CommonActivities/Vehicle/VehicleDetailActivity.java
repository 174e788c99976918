/*
 * Edits one vehicle record against the server's vehicle endpoints, or creates a new one when the
 * "vehicleref" extra is missing or not positive. onCreate binds the views, sets the listeners and
 * reads the extras, then loadVehicle starts the type-list request and, for an existing vehicle,
 * the record request, in that order. The spinner's current position is tracked in
 * selectedTypeIndex and looked up again at save time to get the type id. Saving sends every field
 * as a request parameter. Result code 0 returns the entered plate to the caller with RESULT_SAVED
 * and closes the screen; any other code goes to DialogHelper's result dialog.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.Vehicle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.constants.ResultCodes2;
import app.model.Lot;
import app.model.Setting;
import app.orders.adapter.NameAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.NumberParser;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class VehicleDetailActivity extends AppCompatActivity {
    private Spinner typeSpinner;
    private CheckBox isActiveCheckBox;
    private EditText plateEditText;
    private EditText plate2EditText;
    private EditText driverNameEditText;
    private EditText driverSurnameEditText;
    private EditText identityNumberEditText;
    private EditText telNrEditText;
    private EditText licenseNrEditText;
    private EditText registrationNrEditText;
    private EditText tonnageEditText;
    private EditText volumeEditText;
    private Button saveButton;
    private Button backButton;

    protected ProgressDialog progressDialog;

    /**
     * 0 when the extra is missing, which loadVehicle treats as a new vehicle; it is sent as
     * transref on both load and save.
     */
    private int vehicleRef;
    /**
     * Starts as the intent's plate for the title, then SaveVehicleTask overwrites it with the
     * entered text (or "NULL") so onPostExecute can return it to the caller.
     */
    private String plate;
    /**
     * Updated by the spinner listener and reset to 0 by onNothingSelected; SaveVehicleTask reads
     * the spinner item at this position.
     */
    private int selectedTypeIndex;
    private int defaultTypeIndex;
    private ArrayList<Lot> typeList;
    private Activity activity;
    /**
     * Keeps its previous value, 0 at first, when no spinner item exists at selectedTypeIndex.
     */
    private int typeRef;

    /**
     * Plain GET with no parameters. Each row needs LOGICALREF and DEFINITION; a missing key ends
     * parsing, and the rows read before it stay in the list.
     */
    private class LoadTypesTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... arg0) {
            Setting result = new Setting();

            try {
                result = ApiClient.sendRequest("vehicle/typefill", "GET");
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Setting result) {

            if (result.success) {

                ArrayList<Lot> lotList = new ArrayList<>();
                JSONArray jsonArray = (JSONArray) result.data;
                if (jsonArray != null) {
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Lot newLot = new Lot();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            newLot.id = jsonObject.getInt("LOGICALREF");
                            newLot.name = jsonObject.getString("DEFINITION");
                            lotList.add(newLot);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // typeList is the list LoadVehicleTask searches to select the saved type, so that
                // selection happens only if this has already run.
                typeList = lotList;
                defaultTypeIndex = lotList.size() > 0 ? 0 : -1;
                NameAdapter commonAdapter = new NameAdapter(
                        activity, R.layout.adapter_selection_comboboxitem, lotList);
                typeSpinner.setAdapter(commonAdapter);

            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }

    /**
     * Reads the vehicleRef field directly rather than taking an argument, and fills each form
     * field from the returned object.
     */
    private class LoadVehicleTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... arg0) {
            Setting result = new Setting();

            try {
                NameValuePair[] nameValuePairs = {
                        new NameValuePair("transref", Integer.toString(vehicleRef)),
                };

                result = ApiClient.postWithParams("vehicle/get", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(final Setting result) {
            if (result.success) {
                if (result.data != null) {
                    JSONObject jsonObject = (JSONObject) result.data;
                    try {

                        // get throws JSONException for an absent key, which skips every field
                        // after it. JSONObject.NULL.equals(null) is true in org.json, so each of
                        // these checks skips fields that are JSON null.
                        if (!jsonObject.get("TYPE").equals(null)) {
                            // Matches the stored type id against the loaded ids. For example, TYPE
                            // 5 with ids [3, 5, 9] selects position 1; a TYPE of 0 or less leaves
                            // the spinner where it is.
                            if (typeList != null && jsonObject.getInt("TYPE") > 0) {
                                for (Lot entry : typeList) {
                                    if (entry.id == jsonObject.getInt("TYPE")) {
                                        typeSpinner.setSelection(typeList.indexOf(entry));
                                    }
                                }
                            }
                        }
                        if (!jsonObject.get("PLATE").equals(null)) {
                            plateEditText.setText(jsonObject.getString("PLATE"));
                        }
                        if (!jsonObject.get("PLATE2").equals(null)) {
                            plate2EditText.setText(jsonObject.getString("PLATE2"));
                        }
                        if (!jsonObject.get("DRIVERNAME").equals(null)) {
                            driverNameEditText.setText(jsonObject.getString("DRIVERNAME"));
                        }
                        if (!jsonObject.get("DRIVERSURNAME").equals(null)) {
                            driverSurnameEditText.setText(jsonObject.getString("DRIVERSURNAME"));
                        }
                        if (!jsonObject.get("IDENTITYNUMBER").equals(null)) {
                            identityNumberEditText.setText(jsonObject.getString("IDENTITYNUMBER"));
                        }
                        if (!jsonObject.get("TELNR").equals(null)) {
                            telNrEditText.setText(jsonObject.getString("TELNR"));
                        }
                        if (!jsonObject.get("LICENSENR").equals(null)) {
                            licenseNrEditText.setText(jsonObject.getString("LICENSENR"));
                        }
                        if (!jsonObject.get("REGISTRATIONNR").equals(null)) {
                            registrationNrEditText.setText(jsonObject.getString("REGISTRATIONNR"));
                        }
                        if (!jsonObject.get("TONNAGE").equals(null)) {
                            tonnageEditText.setText(jsonObject.getString("TONNAGE"));
                        }
                        if (!jsonObject.get("VOLUME").equals(null)) {
                            volumeEditText.setText(jsonObject.getString("VOLUME"));
                        }
                        if (!jsonObject.get("ISACTIVE").equals(null)) {
                            // org.json's getBoolean accepts a JSON boolean or the strings
                            // "true"/"false" in any case; anything else throws and ends the fill.
                            isActiveCheckBox.setChecked(jsonObject.getBoolean("ISACTIVE"));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }

    protected class SaveVehicleTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... arg0) {

            // Each empty text field is sent as the literal text "NULL". plate is stored in the
            // field so the saved value can be returned after success.
            plate = plateEditText.getText().length() > 0 ? plateEditText.getText().toString() : "NULL";
            String plate2 = plate2EditText.getText().length() > 0 ? plate2EditText.getText().toString() : "NULL";
            String driverName = driverNameEditText.getText().length() > 0 ? driverNameEditText.getText().toString() : "NULL";
            String driverSurname = driverSurnameEditText.getText().length() > 0 ? driverSurnameEditText.getText().toString() : "NULL";
            String identityNumber = identityNumberEditText.getText().length() > 0 ? identityNumberEditText.getText().toString() : "NULL";
            String telNr = telNrEditText.getText().length() > 0 ? telNrEditText.getText().toString() : "NULL";
            String licenseNr = licenseNrEditText.getText().length() > 0 ? licenseNrEditText.getText().toString() : "NULL";
            String registrationNr = registrationNrEditText.getText().length() > 0 ? registrationNrEditText.getText().toString() : "NULL";
            // NumberParser results that are NaN are sent below as a null parameter value instead
            // of a number.
            Double tonnage = NumberParser.parse(tonnageEditText.getText().toString());
            Double volume = NumberParser.parse(volumeEditText.getText().toString());
            boolean isActive = isActiveCheckBox.isChecked() ? true : false;
            // Looks up the type by the tracked spinner position; typeRef is updated only when an
            // item exists there.
            Lot selectedVehicleType = (Lot) typeSpinner.getItemAtPosition(selectedTypeIndex);
            if (selectedVehicleType != null) {
                typeRef = selectedVehicleType.id;
            }
            Setting result = new Setting();
            try {
                NameValuePair[] nameValuePairs = {
                        new NameValuePair("transref", Integer.toString(vehicleRef)),
                        new NameValuePair("plate", plate),
                        new NameValuePair("plate2", plate2),
                        new NameValuePair("driverName", driverName),
                        new NameValuePair("driverSurname", driverSurname),
                        new NameValuePair("identityNumber", identityNumber),
                        new NameValuePair("telNr", telNr),
                        new NameValuePair("licenseNr", licenseNr),
                        new NameValuePair("registrationNr", registrationNr),
                        new NameValuePair("tonnage", Double.isNaN(tonnage) ? null : Double.toString(tonnage)),
                        new NameValuePair("volume", Double.isNaN(volume) ? null : Double.toString(volume)),
                        new NameValuePair("isActive", Boolean.toString(isActive)),
                        new NameValuePair("type", Integer.toString(typeRef)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                };

                result = ApiClient.postWithParams("vehicle/transcardsave", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(final Setting result) {
            if (progressDialog != null) progressDialog.dismiss();
            if (result.success) {
                if (result.data != null) {
                    // data is read through its string form. 0 means saved; any other number is
                    // handed to showResultDialog.
                    int resultCode = Integer.parseInt(result.data.toString());
                    if (resultCode == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("Plate", plate);
                        setResult(ResultCodes2.RESULT_SAVED, intent);
                        finish();
                    } else {
                        DialogHelper.showResultDialog(activity, resultCode);
                    }
                } else {
                    finish();
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }

    private void setListeners() {
        typeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0,
                                               View arg1, int arg2, long arg3) {
                        selectedTypeIndex = arg2;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // Falls back to position 0, the first type, whenever the spinner reports
                        // no selection.
                        selectedTypeIndex = 0;
                    }
                });
        saveButton.setOnClickListener(arg0 -> {
            save();
        });

        backButton.setOnClickListener(arg0 -> {
            finish();
        });
    }

    private void bindViews() {
        typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
        isActiveCheckBox = (CheckBox) findViewById(R.id.isActiveCheckBox);
        plateEditText = (EditText) findViewById(R.id.plateEditText);
        plate2EditText = (EditText) findViewById(R.id.plate2EditText);
        driverNameEditText = (EditText) findViewById(R.id.driverNameEditText);
        driverSurnameEditText = (EditText) findViewById(R.id.driverSurnameEditText);
        identityNumberEditText = (EditText) findViewById(R.id.identityNumberEditText);
        telNrEditText = (EditText) findViewById(R.id.telNrEditText);
        licenseNrEditText = (EditText) findViewById(R.id.licenseNrEditText);
        registrationNrEditText = (EditText) findViewById(R.id.registrationNrEditText);
        tonnageEditText = (EditText) findViewById(R.id.tonnageEditText);
        volumeEditText = (EditText) findViewById(R.id.volumeEditText);

        saveButton = (Button) findViewById(R.id.saveButton);
        backButton = (Button) findViewById(R.id.backButton);
    }

    private void loadVehicle() {
        new LoadTypesTask().execute();
        if (vehicleRef > 0) {
            // The title uses the plate passed in the intent, since the record has not loaded yet.
            activity.setTitle(String.format("%1s - %2s", getString(R.string.modify_vehicle), plate));
            new LoadVehicleTask().execute();

        } else {
            activity.setTitle(getString(R.string.new_vehicle));
            // A new vehicle starts out active; an existing one gets its flag from ISACTIVE once
            // LoadVehicleTask completes.
            isActiveCheckBox.setChecked(true);
        }
    }


    private void readIntentExtras() {
        Intent intent = getIntent();
        vehicleRef = intent.getIntExtra("vehicleref", 0);
        plate = intent.getStringExtra("plate");
    }

    private void save() {
        // Saving needs a non-empty plate; with an empty plate the button does nothing and shows no
        // message.
        if (plateEditText.getText().length() > 0) {
            new SaveVehicleTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_detail);
        activity = this;
        bindViews();
        setListeners();
        // Extras are read after the views and listeners are set up but before loadVehicle, which
        // needs vehicleRef and plate.
        readIntentExtras();

        loadVehicle();
    }
}
