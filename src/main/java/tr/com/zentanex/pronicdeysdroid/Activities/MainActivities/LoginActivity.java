/*
 * Drives the login screen: it checks the device licence and app version with the server, loads
 * terminal names into a spinner, and logs in with the chosen terminal and password. In onCreate, a
 * demo endpoint skips both checks and loads terminals directly. Otherwise LicenceCheckTask runs
 * and only a true answer starts TerminalListTask, while VersionCheckTask is started alongside it.
 * The login button stays disabled until a terminal array arrives. LoginTask fills
 * OrderSelectionState and opens MainActivity when it gets a positive terminal reference. The
 * terminal list survives recreation through saved state, and a ConnectionMonitor created here is
 * shared as AppSettings.scanner.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.MainActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.model.Setting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.MacAddressProvider;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;
import app.services.monitor.ConnectionMonitor;

public class LoginActivity extends AppCompatActivity {
    private TextView loginTextView;
    private TextView settingsTextView;
    private TextView exitTextView;
    private TextView demoTextView;
    private Spinner terminalsSpinner;
    private EditText passwordEditText;
    private TextView versionTextView;

    /**
     * Terminal names from the server or from saved state. It is null until loaded, and a login
     * needs it non-empty.
     */
    public ArrayList<String> terminals;
    private Activity activity;

    /**
     * MAC address from MacAddressProvider, sent as the licence key and shown in the licence
     * dialogs.
     */
    private String licenceKey;
    private String selectedTerminal;//Login olan terminalı saklamak için kullanılıyor
    private ConnectionMonitor connectionMonitor;

    private class VersionCheckTask extends AsyncTask<Object, Void, Setting> {
        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(final Setting result) {
            // On success the first element of the data array is read as an int. Only the value 118
            // opens DialogHelper.showResultDialog; other values are ignored, and a non-int element
            // only prints its JSONException.
            if (result.success) {
                Object versionCode = result.data;
                if (versionCode != null) {
                    JSONArray jsonArray = (JSONArray) result.data;
                    try {
                        int versionResult = jsonArray.getInt(0);
                        if (versionResult == 118) {
                            DialogHelper.showResultDialog(activity, versionResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }

        @Override
        protected Setting doInBackground(Object... objects) {
            Setting result = new Setting();
            try {
                // The request throwing yields a Setting with the exception's text as its message, so
                // onPostExecute always receives an object.
                result = ApiClient.postWithParams("terminal/versioncontrol", new NameValuePair[]{
                        new NameValuePair("version", "7.2.1")
                });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }
    }

    private class TerminalListTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... params) {
            Setting result = new Setting();
            try {
                // A parameterless GET whose data is an array of terminal name strings.
                result = ApiClient.sendRequest("terminal/getall", "GET");
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Setting result) {
            if (result.success) {
                // The list is replaced on every success. If data is null, an empty list is bound
                // to the spinner and the login button keeps its current state.
                terminals = new ArrayList<>();

                JSONArray jsonArray = (JSONArray) result.data;
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            // An element that cannot be read as a string is skipped, and the rest
                            // are still added.
                            terminals.add(jsonArray.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The button is enabled whenever an array arrives, even an empty one; the
                    // click handler still refuses an empty list.
                    loginTextView.setEnabled(true);
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginActivity.this, android.R.layout.simple_spinner_dropdown_item, terminals);
                terminalsSpinner.setAdapter(adapter);
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.login, result.message);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private class LoginTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... params) {
            Setting result = new Setting();
            try {
                // params[0] is the terminal name and params[1] the password text; both companyId
                // and password are sent as params[1].
                result = ApiClient.postWithParams("terminal/login", new NameValuePair[]{
                        new NameValuePair("companyId", params[1]),
                        new NameValuePair("terminalname", params[0]),
                        new NameValuePair("password", params[1])
                });
            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Setting result) {
            if (result.success) {
                // Reset first so that a reply that fails to parse leaves terminalRef at 0 and ends
                // in the login alert.
                OrderSelectionState.terminalRef=0;
                JSONArray jsonArray = (JSONArray) result.data;
                try {
                    // Element 0 is an object carrying TERMINALREF and PICKINGTYPE. Elements 1 and
                    // 2 are int arrays for modules and permissions, read only when terminalRef is
                    // nonzero. A JSONException stops parsing, but values stored before it remain.
                    JSONObject jsonObject= (JSONObject) jsonArray.get(0);
                    OrderSelectionState.terminalRef = jsonObject.getInt("TERMINALREF");
                    OrderSelectionState.pickingType=jsonObject.getInt("PICKINGTYPE");

                    if (OrderSelectionState.terminalRef!=0) {
                        JSONArray jsonArrayId= (JSONArray) jsonArray.get(1);
                        OrderSelectionState.modules = new ArrayList<>();
                        for (int i=0;i<jsonArrayId.length();i++){
                            OrderSelectionState.modules.add(jsonArrayId.getInt(i));
                        }
                        JSONArray jsonArrayIndex= (JSONArray) jsonArray.get(2);
                        OrderSelectionState.permissions = new ArrayList<>();
                        for (int i=0;i<jsonArrayIndex.length();i++){
                            OrderSelectionState.permissions.add(jsonArrayIndex.getInt(i));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // For example, a terminalRef of 5 loads the parameters and starts MainActivity,
                // while 0 or a negative value shows login_alert_message. LoginActivity is not
                // finished, so it stays below MainActivity.
                if (OrderSelectionState.terminalRef>0) {
                    ParameterCache.loadParameters();
                    Intent mainIntent = new Intent(activity, MainActivity.class);
                    startActivity(mainIntent);
                } else {
                    DialogHelper.showMessage(activity, R.string.login, R.string.login_alert_message);
                }
            } else if (result.message != null) {
                DialogHelper.showMessage(activity, R.string.login, result.message);
            }
        }
    }

    private class LicenceCheckTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... params) {
            // The catch does not set a message, so a thrown request leaves the default Setting as
            // it was constructed.
            Setting result = new Setting();
            try {
                result = ApiClient.postWithParams("setting/licenceControl", new NameValuePair[]{
                        new NameValuePair("key", licenceKey)
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Setting result) {
            if (result.success) {
                // Data is cast to Boolean. A null or false value shows a non-cancelable dialog
                // with message_10 and the key, and its OK button closes the activity.
                Boolean licenceResult = (Boolean) result.data;
                if (licenceResult != null && licenceResult) {
                    // Terminals are loaded only after the licence is confirmed.
                    new TerminalListTask().execute();
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setTitle(getString(R.string.app_name).toUpperCase());
                    dialogBuilder.setMessage(String.format("%1$s (%2$s)", getString(R.string.message_10), licenceKey));
                    dialogBuilder.setIcon(R.drawable.general);
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            activity.finish();
                        }
                    });
                    AlertDialog alert = dialogBuilder.create();
                    alert.show();
                }
            } else if (result.message != null) {
                // A failed licence request shows a confirmation with the server's message instead of
                // closing the app.
                DialogHelper.showConfirm(activity, R.string.login, result.message);
            }
        }
    }

    private void setupListeners() {
        loginTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selected item is null when the spinner has no adapter or no entries.
                Object terminalName = terminalsSpinner.getSelectedItem();
                // A click does nothing unless terminals are loaded and non-empty and the selected
                // name is non-empty.
                if (terminals != null && terminals.size() > 0 && terminalName != null && !terminalName.toString().isEmpty()) {
                    selectedTerminal = terminalName.toString();
                    new LoginTask().execute(terminalName.toString(), passwordEditText.getText().toString());
                }
            }
        });

        settingsTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent settingIntent = new Intent(activity, SettingActivity.class);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(settingIntent, 1);
            }
        });

        exitTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bindViews() {
        loginTextView = (TextView) findViewById(R.id.loginTextView);
        settingsTextView = (TextView) findViewById(R.id.settingsTextView);
        exitTextView = (TextView) findViewById(R.id.exitTextView);
        terminalsSpinner = (Spinner) findViewById(R.id.terminalsSpinner);
        demoTextView = (TextView) findViewById(R.id.demoTextView);
        terminalsSpinner = (Spinner) findViewById(R.id.terminalsSpinner);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        versionTextView = (TextView) findViewById(R.id.versionTextView);
    }

    private void checkExitExtra() {
        Intent currentIntent = getIntent();
        // An "Exit" extra set to true closes the screen at once; finish only schedules the close,
        // so the rest of onCreate still runs.
        if (currentIntent.getBooleanExtra("Exit", false)) {
            finish();
        }
    }

    private void checkLicence() {
        //Licence kontrolü
        licenceKey = MacAddressProvider.getMacAddress(this);
        // A null or empty key skips the licence request and shows a non-cancelable message_9
        // dialog whose OK closes the activity.
        if (licenceKey == null || licenceKey.isEmpty()) {
            // get mac address yapamiyor
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(getString(R.string.app_name).toUpperCase());
            dialogBuilder.setMessage(String.format("%1$s (%2$s)", getString(R.string.message_9), licenceKey));
            dialogBuilder.setIcon(R.drawable.general);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    activity.finish();
                }
            });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        } else
            new LicenceCheckTask().execute();
    }

    private void checkVersion() {
        new VersionCheckTask().execute();
    }

    @Override
    //setting başarıyla değişirse resultCode = 1 döner
    //bu durumda getIntent() ile activity yeniden başlatılıyor
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When settings return 1, the screen restarts with the same intent. The new instance has
        // no saved state, so AppSettings.loadSettings runs again.
        if (requestCode == 1) {
            if (resultCode == 1) {
                Intent refresh = getIntent();
                finish();//finishing activity
                startActivity(refresh);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        bindViews();
        // Shows the same version literal that VersionCheckTask sends.
        versionTextView.setText(String.format("%1$s v%2$s", getString(R.string.product_name), "7.2.1"));
        // Only TerminalListTask enables it again, once an array arrives.
        loginTextView.setEnabled(false);
        setupListeners();
        checkExitExtra();

        // On recreation the terminal list is rebound from the bundle and settings are not
        // reloaded. The network tasks below run again in either case.
        if (savedInstanceState != null) {
            terminals = savedInstanceState.getStringArrayList("terminals");
            if (terminals != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, terminals);
                terminalsSpinner.setAdapter(adapter);
            }
        } else {
            AppSettings.loadSettings(activity);
        }

        //Terminalları doldur
        //Demo ise Licence -> ,versioncontrol -> gerekliliği yok
        if (AppSettings.getEndpoint().equals("demo/")) {
            demoTextView.setVisibility(View.VISIBLE);
            passwordEditText.setText("1");
            new TerminalListTask().execute();
        } else {
            demoTextView.setVisibility(View.GONE);

            checkLicence();//Activity de lisans kontrolü yapıyor

            checkVersion();//Activity de versiyon kontrolü yapıyor
        }

        // A new monitor is made on each onCreate and published statically. onResume uses that
        // shared reference, and onDestroy checks, stops and releases this instance.
        connectionMonitor = new ConnectionMonitor(activity);
        AppSettings.scanner = connectionMonitor;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has always assigned the scanner before onResume runs.
        AppSettings.scanner.checkConnection();
    }

    @Override
    protected void onDestroy() {
        {
            connectionMonitor.checkConnection();
            connectionMonitor.stop();
            connectionMonitor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list, possibly null, so a recreated screen can refill the spinner before any
        // request returns.
        outState.putStringArrayList("terminals", terminals);
    }

}
