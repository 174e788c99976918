/*
 * Shows the packet lines of one order and lets the user pick one to return to the caller. onCreate
 * reads the order reference, packet type and name from the intent, wires the views, then starts a
 * chain of two background tasks. The first fetches the column layout for this list. Only if it
 * yields at least one column does the second post to the server, turn the returned JSON rows into
 * OrderLine objects and bind them with those columns. OK returns the chosen line's logical
 * reference and barcode under ResultCodes2.packetSelected; Cancel closes without setting a result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.constants.ResultCodes2;
import app.model.Invoice;
import app.orders.model.OrderLine;
import app.model.Setting;
import app.orders.adapter.DetailAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class SalesPacketSelectionActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set to this in onCreate and used as the Context for the tasks, dialogs and adapter.
     */
    private Activity hostActivity;
    private ArrayList<OrderLine> packetList;
    private int orderFicheRef;
    private int salesPacketType;
    private String salesPacketName;
    private ArrayList<Invoice> columnSettings;
    private String listViewKey;
    private ProgressDialog progressDialog;
    /**
     * Index of the row OK will return: 0 before loading, then reset to 0 or -1 once the list
     * arrives.
     */
    private int selectedPosition = 0;

    private ListView orderListView;
    private Button okButton;
    private Button cancelButton;

    private void setListeners() {

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // Only the position is recorded; a later tap replaces it, and nothing is sent
                // until OK is pressed.
                selectedPosition = position;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                confirmSelection();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // No setResult call here, so the caller gets Activity.RESULT_CANCELED.
                finish();
            }
        });
    }

    private void findViews() {

        orderListView = findViewById(R.id.orderListView);
        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);
    }


    private void loadColumnSettings() {
        new ColumnSettingsLoadTask().execute();
    }

    private void readIntentExtras() {

        Intent intent = getIntent();
        // Missing extras fall back to 0; both integers are later sent to the server as decimal
        // strings.
        orderFicheRef = intent.getIntExtra("Orderficheref", 0);

        salesPacketType = intent.getIntExtra("SalesPacketType", 0);

        salesPacketName = intent.getStringExtra("SalesPacketName");
    }

    private void initListViewKey() {
        // Key that DesignLoader.fetchDesign uses to look up the stored column layout for this
        // list.
        listViewKey = "SalesPacketSelectionActivity-ListView";
    }

    private void loadPacketList() {
        new PacketListLoadTask().execute();
    }

    private void returnPacketResult(OrderLine orderLine) {

        Intent intent = new Intent();

        // These extra keys are what the caller reads back when the result code is packetSelected.
        intent.putExtra("Logicalref", orderLine.logicalRef);
        intent.putExtra("Barcode", orderLine.barcode);

        setResult(ResultCodes2.packetSelected, intent);
    }

    private void confirmSelection() {

        // -1 is set when the loaded list is empty, so OK then does nothing.
        if (selectedPosition < 0)
            return;

        // AdapterView.getItemAtPosition returns null while no adapter is set, so pressing OK
        // before the list has loaded returns no result.
        OrderLine orderLine = (OrderLine)orderListView.getItemAtPosition(selectedPosition);
        if (orderLine == null)
            return;

        returnPacketResult(orderLine);
        finish();
    }

    private class ColumnSettingsLoadTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... params) {

            return DesignLoader.fetchDesign(listViewKey);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting setting) {

            // Runs on the UI thread; with no parsed columns the packet list is never requested and
            // the list stays empty.
            columnSettings = DesignLoader.parseColumns(hostActivity, setting);
            if (columnSettings.size() > 0) {
                loadPacketList();
            }
        }
    }

    private class PacketListLoadTask extends AsyncTask<Integer, Void, Setting> {

        @Override
        protected Setting doInBackground(final Integer... params) {

            // Created before the call so the catch block has an object to carry the exception
            // text.
            Setting setting = new Setting();

            try {
                // On any exception the Setting created above is returned with the exception's
                // text as its message, and onPostExecute shows it.
                setting = ApiClient.postWithParams("salespacking/orderpacketlistfill",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("orderficheref", Integer.toString(orderFicheRef)),
                                new NameValuePair("salespackettype", Integer.toString(salesPacketType))});

            } catch (Exception e) {
                e.printStackTrace();
                setting.message = e.toString();
            }
            return setting;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting returnSetting) {

            // Dismisses the dialog opened in onPreExecute, on both success and failure.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (returnSetting.success) {
                // A fresh list on each load; if a JSONException hits midway, the rows parsed
                // before it are kept and shown.
                packetList = new ArrayList<>();
                if (returnSetting.data != null) {
                    JSONArray jsonArray = (JSONArray) returnSetting.data;
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            OrderLine orderLine = new OrderLine();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Null or absent fields leave the OrderLine defaults in place.
                            if (!jsonObject.isNull("LOGICALREF"))
                                orderLine.logicalRef = jsonObject.getInt("LOGICALREF");

                            if (!jsonObject.isNull("BARCODE"))
                                orderLine.barcode = jsonObject.getString("BARCODE");

                            orderLine.json = jsonObject;

                            packetList.add(orderLine);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Example: 3 rows give 0, so the first row is returned unless another is tapped; 0
                // rows give -1.
                selectedPosition = packetList.size() > 0 ? 0 : -1;

                DetailAdapter adapter = new DetailAdapter(hostActivity, R.layout.adapter_order_listview, packetList, columnSettings);
                orderListView.setAdapter(adapter);
            }
            else {
                // A failure that carries no message shows nothing and leaves the list as it was.
                if (returnSetting.message != null) {
                    DialogHelper.showMessage(hostActivity, R.string.warning, returnSetting.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_salespacket_list);

        hostActivity = this;

        initListViewKey();
        readIntentExtras();
        findViews();

        setListeners();

        // Title is the packet name followed by the localized "select" text, so readIntentExtras
        // must run first.
        hostActivity.setTitle(String.format("%1s %2s", salesPacketName, getString(R.string.select)));

        // Started last because its completion triggers the packet list load, which needs the list
        // view and columns.
        loadColumnSettings();
    }


}
