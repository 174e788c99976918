/*
 * Edits the app's shared settings: server endpoint, period, scanner brand, page size and error
 * sound. On open it fills the fields from AppSettings, lists the brands from ScannerBrand, and
 * checks the saved endpoint. A successful check starts a second background task that fetches the
 * period list and selects the saved period. The connect button repeats that check for the typed
 * address. Spinner listeners only record indexes, and only the save action writes the values back
 * to AppSettings, persists them and finishes with result code 1, while cancel finishes without
 * setting a result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.MainActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.orders.adapter.NameAdapter;
import app.constants.ScannerBrand;
import app.model.Lot;
import app.model.Setting;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;

public class SettingActivity extends AppCompatActivity {

    private Activity activity;
    private LinearLayout periodLayout;
    private Button connectButton;
    private EditText urlEditText;
    private EditText recordCountEditText;
    private Spinner periodsSpinner;
    private Spinner manufacturersSpinner;
    private CheckBox errorSoundCheckBox;
    private TextView cancelTextView;
    private TextView saveTextView;
    /**
     * Set by the spinner listeners and also preset by the loaders before setSelection. The save
     * action reads the items at these positions.
     */
    private int selectedPeriodIndex;
    private int selectedManufacturerIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        activity = this;
        bindViews();
        setListeners();
        periodLayout.setBackgroundResource(R.drawable.border_style);
        // Must run before the connection check, because the check's onPostExecute reads the
        // endpoint back from urlEditText to load periods.
        loadSettings();
        new ConnectionChecker().execute(AppSettings.getEndpoint());
        loadManufacturers();
    }

    private void setListeners() {

        connectButton.setOnClickListener(v -> {
            String url = urlEditText.getText().toString();
            // Adds a trailing slash so the period request can append its path directly: typing api
            // gives api/ and a request to api/setting/getperiods. The text is written back because
            // the checker later reads the field, not its argument.
            if (!url.isEmpty() && !url.endsWith("/")) url += "/";
            urlEditText.setText(url);
            if (!url.isEmpty()) new ConnectionChecker().execute(url);
        });

        periodsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                selectedPeriodIndex = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedPeriodIndex = 0;
            }
        });

        manufacturersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                selectedManufacturerIndex = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedManufacturerIndex = 0;
            }
        });

        // Finishes without setResult, so the caller gets the default canceled result rather than
        // the 1 that save sends.
        cancelTextView.setOnClickListener(v -> super.finish());

        saveTextView.setOnClickListener(v -> {

            Lot period = (Lot)periodsSpinner.getItemAtPosition(selectedPeriodIndex);
            // getItemAtPosition gives null when the spinner has no adapter yet, for example when
            // the period list never loaded, and lgSetRef then becomes 0.
            AppSettings.lgSetRef = period == null ? 0 : period.id;

            Lot manufacturer = (Lot)manufacturersSpinner.getItemAtPosition(selectedManufacturerIndex);
            // valueOf needs the spinner label to equal a ScannerBrand constant name exactly, or it
            // throws IllegalArgumentException. An empty spinner falls back to None's label. The
            // listener is called only when the brand changes, before scannerBrand is replaced.
            if(ScannerBrand.valueOf(manufacturer == null ? ScannerBrand.None.getLabel() : manufacturer.name) != AppSettings.scannerBrand){
                if(AppSettings.scanner != null) AppSettings.scanner.release();
                AppSettings.scannerBrand = ScannerBrand.valueOf(manufacturer == null ? ScannerBrand.None.getLabel() : manufacturer.name);
            }

            AppSettings.setEndpoint(urlEditText.getText().toString());
            // An empty field gives 20. Text that is not an integer makes parseInt throw
            // NumberFormatException before errorSound is set and the settings are saved.
            AppSettings.pageSize = recordCountEditText.getText() == null || recordCountEditText.getText().toString().isEmpty()
                    ? 20 : Integer.parseInt(recordCountEditText.getText().toString());
            AppSettings.errorSound = errorSoundCheckBox.isChecked();
            // Persists the values assigned above. Result code 1 sets a save apart from cancel,
            // which sets no result.
            AppSettings.saveSettings(this.activity);
            setResult(1, new Intent());
            super.finish();
        });
    }

    private void bindViews() {

        periodLayout = (LinearLayout)findViewById(R.id.periodLinearLayout);
        urlEditText = (EditText)findViewById(R.id.urlEditText);
        connectButton = (Button)findViewById(R.id.connectButton);
        periodsSpinner = (Spinner)findViewById(R.id.periodsSpinner);
        recordCountEditText = (EditText)findViewById(R.id.recordCountEditText);
        cancelTextView = (TextView)findViewById(R.id.calcelTextView);
        saveTextView = (TextView)findViewById(R.id.saveTextView);
        manufacturersSpinner = (Spinner)findViewById(R.id.manufacturersSpinner);
        errorSoundCheckBox = (CheckBox)findViewById(R.id.errorMessageSoundCheckBox);
    }

    /**
     * Fetches the period list with a GET on the endpoint plus setting/getperiods, so the endpoint
     * must end in a slash. An exception leaves a fresh Setting whose message holds the exception
     * text.
     */
    private class PeriodsLoader extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... parameters) {

            Setting result = new Setting();

            try {
                result = ApiClient.toSetting(ApiClient.executeRequest(new URL(parameters[0] + "setting/getperiods"), "GET"));
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Setting result) {

            // Each array item becomes a Lot from its LOGICALREF and NAME fields. A JSONException
            // stops the loop but keeps the periods read before it, and null data gives an empty
            // spinner.
            if(result.success) {
                ArrayList<Lot> periods = new ArrayList<>();
                if(result.data != null) {
                    JSONArray remappedJsonArray = (JSONArray) result.data;
                    try {
                        for(int i = 0;i < remappedJsonArray.length();i++) {
                            Lot period = new Lot();
                            JSONObject item = remappedJsonArray.getJSONObject(i);
                            period.id = item.getInt("LOGICALREF");
                            period.name = item.getString("NAME");
                            periods.add(period);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                NameAdapter periodsAdapter = new NameAdapter(activity, R.layout.adapter_selection_comboboxitem, periods);
                periodsSpinner.setAdapter(periodsAdapter);
                // Selects the last period whose id equals the saved lgSetRef. With no
                // match, the earlier index is kept, which is 0 at first.
                for(int i = 0;i < periods.size();i++)
                    if(periods.get(i).id == AppSettings.lgSetRef) selectedPeriodIndex = i;
                periodsSpinner.setSelection(selectedPeriodIndex);
            } else if(result.message != null) DialogHelper.showMessage(activity, R.string.settings, result.message);
        }
    }

    /**
     * Asks ApiClient whether the endpoint answers and turns the reply into a Setting whose data is
     * read as a boolean.
     */
    private class ConnectionChecker extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... parameters) {
            Setting result = new Setting();
            String endpoint = parameters[0];
            try {
                result = ApiClient.toSetting(ApiClient.tryConnection(endpoint));
            } catch (Exception e) {
                e.printStackTrace();
                // A thrown exception is reported as success with data false, so onPostExecute
                // shows the same connect dialog as a refused connection instead of the exception
                // text.
                result.success = true;
                result.data = false;
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(final Setting result) {

            // On success, null data shows nothing, true loads periods and false shows message_6.
            // On failure, the warning dialog appears only if a message is set.
            if(result.success) {

                if(result.data != null) {
                    if((boolean)result.data) {
                        // The period request uses the field's current text, not the endpoint that
                        // was checked, and the value demo/ is replaced by
                        // AppSettings.getServerUrl(). For example, a field holding demo/ loads
                        // periods from the server URL plus setting/getperiods.
                        final String endpoint = urlEditText.getText().toString();
                        if(!endpoint.isEmpty()) new PeriodsLoader().execute(endpoint.equals("demo/") ? AppSettings.getServerUrl() : endpoint);
                    } else
                        DialogHelper.showMessage(activity, R.string.connect, R.string.message_6);
                }
            } else if(result.message != null)
                DialogHelper.showMessage(activity, R.string.warning, result.message);
        }
    }

    private void loadManufacturers() {

        ArrayList<Lot> manufacturers = new ArrayList<>();

        int i = 0;

        // One entry per ScannerBrand constant, shown by its label.
        for(ScannerBrand brand : ScannerBrand.values()) {

            Lot manufacturer = new Lot();
            // Ids follow ScannerBrand.values() order. The selection below matches labels against
            // scannerBrand, and with no match it keeps index 0.
            manufacturer.id = i++;
            manufacturer.name = brand.getLabel();
            manufacturers.add(manufacturer);
        }

        NameAdapter manufacturersAdapter = new NameAdapter(activity, R.layout.adapter_selection_comboboxitem, manufacturers);
        manufacturersSpinner.setAdapter(manufacturersAdapter);
        for(i = 0;i < manufacturers.size();i++) {
            if(manufacturers.get(i).name.equals(AppSettings.scannerBrand.getLabel()))
                selectedManufacturerIndex = i;
        }

        // selectedManufacturerIndex already holds this index, so saving without touching the
        // spinner keeps the current brand.
        manufacturersSpinner.setSelection(selectedManufacturerIndex);
    }

    /**
     * Copies the current AppSettings values into the form. Page size becomes decimal text that the
     * save action parses back with parseInt.
     */
    private void loadSettings() {

        urlEditText.setText(AppSettings.getEndpoint());
        recordCountEditText.setText(Integer.toString(AppSettings.pageSize));
        errorSoundCheckBox.setChecked(AppSettings.errorSound);
    }
}
