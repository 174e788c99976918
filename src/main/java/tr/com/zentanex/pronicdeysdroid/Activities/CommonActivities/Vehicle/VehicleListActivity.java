/*
 * Lets the user search vehicles on the server, pick one from the list, optionally lock it as the
 * app-wide vehicle, and return it to the caller. Pressing Enter in the search box starts
 * VehicleFillTask, which posts the filter and fills the ListView with Unit items through
 * LabelAdapter. The item click listener records selectedIndex, and the OK and modify buttons act
 * on that row. Picking a vehicle writes the AppState lock fields and returns the vehicle's id,
 * plate and lock flag with ResultCodes2.OK. Returning from VehicleDetailActivity with a plate
 * reruns the search on that plate.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.Vehicle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Setting;
import app.model.Unit;
import app.constants.RequestCodes;
import app.constants.ResultCodes2;
import app.orders.adapter.LabelAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppState;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;

public class VehicleListActivity extends AppCompatActivity {
    /**
     * Minimum text length before Enter starts a search: with "ab" a search runs, with "a" nothing
     * happens, though Enter is still consumed.
     */
    private int minSearchLength = 2;
    /**
     * Set to this at the end of onCreate and used as the context for dialogs, intents and the
     * adapter; listeners only fire after that point.
     */
    private Activity vehicleListActivity;

    private EditText searchEditText;
    private ListView listView;
    private Button okButton;
    private Button newButton;
    private Button cancelButton;
    private Button modifyButton;
    private CheckBox lockCheckBox;

    private ProgressDialog progressDialog;
    /**
     * Position of the chosen row. After a search it is 0 when exactly one result came back and -1
     * otherwise; before any search it holds Java's default 0. selectVehicle and modifyVehicle only
     * act when it is 0 or more.
     */
    private int selectedIndex;

    private void setupListeners() {
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key-up and other non-down events for Enter are reported as handled so the
                // EditText does not act on them, but only ACTION_DOWN starts a search, giving one
                // search per key press.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return keyCode == KeyEvent.KEYCODE_ENTER;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (searchEditText.getText().length() >= minSearchLength) {
                        searchVehicles();
                    }
                    return true;
                }
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                selectedIndex = position;
                Unit unit = (Unit) listView.getItemAtPosition(selectedIndex);
                // The check box mirrors whether the tapped unit is the currently locked vehicle:
                // it is ticked only when a lock is active and AppState.vehicleRef equals this
                // unit's id.
                if (AppState.vehicleLocked && AppState.vehicleRef == unit.id)
                    lockCheckBox.setChecked(true);
                else
                    lockCheckBox.setChecked(false);
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectVehicle();
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openNewVehicle();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VehicleListActivity.this.finish();
            }
        });

        modifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                modifyVehicle();
            }
        });

    }

    private void bindViews() {
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        listView = (ListView) findViewById(R.id.listView);
        okButton = (Button) findViewById(R.id.okButton);
        newButton = (Button) findViewById(R.id.newButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        modifyButton = (Button) findViewById(R.id.modifyButton);
        lockCheckBox = (CheckBox) findViewById(R.id.lockVehichleCheckBox);
    }

    private void readIntent() {
        Intent intent = getIntent();
    }

    private void searchVehicles() {
        // Indeterminate, non-cancelable dialog that stays up until VehicleFillTask.onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(vehicleListActivity,
                vehicleListActivity.getResources().getString(R.string.loading),
                vehicleListActivity.getResources().getString(R.string.please_wait), true,
                false);

        // The search text becomes params[0] in doInBackground.
        new VehicleFillTask().execute(searchEditText.getText().toString());
    }

    private void openNewVehicle() {
        // No extras are passed, so the detail screen opens empty; its OK result comes back through
        // onActivityResult.
        Intent intent = new Intent(vehicleListActivity, VehicleDetailActivity.class);
        startActivityForResult(intent, RequestCodes.VEHICLE_DETAIL);
    }

    private void selectVehicle() {
        if (selectedIndex >= 0) {
            Unit unit = (Unit) listView.getItemAtPosition(selectedIndex);
            // Rows whose id is 0 or below are refused with the message_5 toast.
            if (unit != null && unit.id > 0) {

                // The check box decides the global lock. Ticked stores this unit's id and plate in
                // AppState. Unticked clears any lock, setting ref 0 and an empty plate, even when
                // the lock was held by a different vehicle.
                if (lockCheckBox.isChecked()) {
                    AppState.vehicleLocked = true;
                    AppState.vehicleRef = unit.id;
                    AppState.plate=unit.symbol;
                } else {
                    AppState.vehicleLocked = false;
                    AppState.vehicleRef = 0;
                    AppState.plate="";
                }

                // The caller reads the keys "Vehicleref", "Plate" and "IsLocked" with exactly this
                // casing.
                Intent intent = new Intent();
                intent.putExtra("Vehicleref", unit.id);
                intent.putExtra("Plate", unit.symbol);
                intent.putExtra("IsLocked", lockCheckBox.isChecked());
                setResult(ResultCodes2.OK,intent);
                finish();
            }
            else
                Toast.makeText(vehicleListActivity, getString(R.string.message_5), Toast.LENGTH_SHORT).show();
        }
    }

    private void modifyVehicle(){
        if (selectedIndex >= 0) {
            Unit unit = (Unit)listView.getItemAtPosition(selectedIndex);
            if (unit != null && unit.id > 0) {
                Intent intent = new Intent(vehicleListActivity, VehicleDetailActivity.class);
                // The detail screen receives lowercase keys, unlike the capitalised keys returned
                // by selectVehicle.
                intent.putExtra("vehicleref", unit.id);
                intent.putExtra("plate", unit.symbol);
                startActivityForResult(intent, RequestCodes.VEHICLE_DETAIL);
            }
            else
                Toast.makeText(vehicleListActivity, getString(R.string.message_5), Toast.LENGTH_SHORT).show();
        }
    }

    //Araç detayından dönünce dönen plakaya göre liste VehicleFillTask ile yeniden dolduruluyor
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the detail screen refreshes the list; a cancel leaves the current
        // results in place.
        if(requestCode == RequestCodes.VEHICLE_DETAIL && resultCode == ResultCodes2.OK)
        {
            String vehiclePlate = data.getStringExtra("Plate");
            // An empty plate skips the refresh. Otherwise, a returned plate such as "34ABC" is put
            // in the search box and searched again, without opening a progress dialog on this
            // path.
            if (vehiclePlate.length() > 0) {
                searchEditText.setText(vehiclePlate.toString());
                new VehicleFillTask().execute(vehiclePlate);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        setContentView(R.layout.activity_vehicle_list);
        setTitle(getString(R.string.vehicle_list));
        bindViews();
        setupListeners();
        vehicleListActivity = this;
    }


    //Sunucudan filtreye uyan araçları çekip listeye dolduruyor
    private class VehicleFillTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... params) {
            // If the request throws, this default Setting is returned with the exception text as
            // its message, so onPostExecute shows that text in a warning dialog.
            Setting result = new Setting();

            try {
                // Asks for at most 100 vehicles matching the filter, scoped by
                // AppSettings.lgSetRef.
                result = ApiClient.postWithParams("order/vehiclefill", new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("filter", params[0]),
                        new NameValuePair("reccount", Integer.toString(100))
                });

            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Setting result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            // On success the list is rebuilt from scratch. On failure the previous list stays and
            // the message, if any, is shown.
            if (result.success == true) {
                ArrayList<Unit> units = new ArrayList<Unit>();
                // The data is read as an array of vehicle objects; null gives an empty list.
                JSONArray jsonArray = (JSONArray)result.data;
                if(jsonArray != null)
                {
                    try {
                        for(int i = 0; i < jsonArray.length(); i++)
                        {
                            Unit unit = new Unit();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Only LOGICALREF (as id) and PLATE (as symbol) are kept on each Unit,
                            // and these are what selectVehicle returns.
                            unit.id = jsonObject.getInt("LOGICALREF");
                            unit.symbol = jsonObject.getString("PLATE");
                            // These reads throw JSONException when a key is missing or has the
                            // wrong type. A throw ends the loop, but units added before it stay in
                            // the list.
                            String driverName = jsonObject.getString("DRIVERNAME");
                            String plate2 = jsonObject.getString("PLATE2");
                            String telNr = jsonObject.getString("TELNR");
                            String licenseNr = jsonObject.getString("LICENSENR");
                            String registrationNo=jsonObject.getString("REGISTRATIONNR");
                            // TONNAGE and VOLUME may be null, so each is checked with isNull
                            // before getDouble.
                            if(jsonObject.isNull("TONNAGE") == false) {
                                Double tonnage = jsonObject.getDouble("TONNAGE");
                            }
                            if(jsonObject.isNull("VOLUME") == false) {
                                Double volume = jsonObject.getDouble("VOLUME");
                            }
                            boolean isActive = jsonObject.getBoolean("ISACTIVE");
                            int type = jsonObject.getInt("TYPE");
                            units.add(unit);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                //Listeyi doldurduk
                LabelAdapter adapter = new LabelAdapter(vehicleListActivity, R.layout.adapter_selection_comboboxitem, units);
                listView.setAdapter(adapter);
                // A single result is preselected so OK can take it at once; with zero or several
                // results -1 makes the user tap a row first.
                selectedIndex = units.size() == 1 ? 0 : -1;
                listView.setSelection(selectedIndex);
            } else if (result.message != null) {

                DialogHelper.showMessage(vehicleListActivity, R.string.warning, result.message);
            }

        }
    }

}
