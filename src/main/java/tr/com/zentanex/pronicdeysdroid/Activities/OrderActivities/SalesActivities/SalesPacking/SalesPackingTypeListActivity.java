/*
 * Shows the sales packing types fetched from the server and opens the order list for the one the
 * user picks. On create, the list design for listViewName is loaded off the UI thread and its
 * columns are parsed. Only when there is at least one column are the rows fetched from
 * "order/browserfill"; a swipe refresh fetches the rows again. JsonAdapter draws each row as an
 * OrderListItem using those columns. A tap records the row's position in selectedIndex, and the
 * start button turns the item at that position into the packet type, name and action name extras
 * of SalesPackingOrderListActivity.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPacking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.Invoice;
import app.model.OrderListItem;
import app.model.Setting;
import app.orders.adapter.JsonAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class SalesPackingTypeListActivity extends AppCompatActivity {
    protected Activity activity;
    protected Button startButton;
    protected Button backButton;
    protected ListView orderListView;
    protected SwipeRefreshLayout refreshLayout;
    protected ProgressDialog progressDialog;
    protected ArrayList<OrderListItem> orderItems;
    /**
     * -1 means no row is chosen; row taps set it, and each successful load with data resets it to
     * 0 or -1.
     */
    protected int selectedIndex = -1;
    /**
     * Column definitions parsed from the list design; the adapter draws rows with them, and on
     * create the rows are fetched only when this is non-empty.
     */
    protected ArrayList<Invoice> listConfigs;
    protected String listViewName;

    /**
     * openSelectedItem passes the row's logicalRef as packetType, so that value becomes the
     * "SalesPacketType" extra.
     */
    protected void openOrderList(int packetType, String packetName, String actionName) {
        Intent intent = new Intent(activity, SalesPackingOrderListActivity.class);
        intent.putExtra("SalesPacketType", packetType);
        intent.putExtra("SalesPacketName", packetName);
        intent.putExtra("SalesPacketActionName", actionName);
        startActivity(intent);
    }

    protected void openPackingDetail(int packetType, String packetName, String actionName) {
        // The packing of a type is done on one of its orders: the order list takes these extras.
        Intent intent = new Intent(activity, SalesPackingOrderListActivity.class);
        intent.putExtra("SalesPacketType", packetType);
        intent.putExtra("SalesPacketName", packetName);
        intent.putExtra("SalesPacketActionName", actionName);
        startActivity(intent);
    }

    protected void bindListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectedItem();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A tap only records the position; nothing opens until the start button is pressed, and a
        // reload resets the choice to the first row.
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                selectedIndex = position;
            }
        });

        // A refresh fetches the rows again but not the list design, so it reuses the listConfigs
        // from the first load.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrderItems();
            }
        });
    }

    protected void bindViews() {
        LinearLayout barcodeLayout = findViewById(R.id.barcodeLayout);
        startButton = findViewById(R.id.startButton);
        Button newButton = findViewById(R.id.newButton);
        backButton = findViewById(R.id.backButton);
        orderListView = findViewById(R.id.orderListView);
        refreshLayout = findViewById(R.id.refreshLayout);
        EditText barcodeEditText = findViewById(R.id.barcodeEditText);
        Button readModeButton = findViewById(R.id.readModeButton);

    }

    protected void loadListConfigs() {
        LoadListConfigTask loadListConfigTask = new LoadListConfigTask();
        loadListConfigTask.execute();
    }

    protected void loadOrderItems() {
        LoadOrdersTask loadOrdersTask = new LoadOrdersTask();
        loadOrdersTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_order_list);

        // listViewName must be set before loadListConfigs because both background tasks send it,
        // and activity must be set before any task uses it for dialogs and the adapter.
        initListViewName();
        activity = this;
        bindViews();
        bindListeners();
        loadListConfigs();
    }

    protected void initListViewName() {
        listViewName = "SalesPackingTypeListActivity-ListView";
    }

    protected void openSelectedItem() {
        // getItemAtPosition returns null for a negative position or a missing adapter, so with
        // selectedIndex at -1 or before the first load the start button does nothing.
        OrderListItem selectedItem = (OrderListItem) orderListView.getItemAtPosition(selectedIndex);
        if (selectedItem != null) {
            // Packet types without sub entries open the order list, others the packing detail
            if (selectedItem.subCount == 0)
                openOrderList(selectedItem.logicalRef, selectedItem.name, selectedItem.actionName);
            else
                openPackingDetail(selectedItem.logicalRef, selectedItem.name, selectedItem.actionName);
        }
    }

    protected class LoadListConfigTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... strings) {
            // The design fetch runs off the UI thread; its result is parsed into columns in
            // onPostExecute on the UI thread.
            return DesignLoader.fetchDesign(listViewName);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting response) {
            listConfigs = DesignLoader.parseColumns(activity, response);

            // With no columns the rows are not fetched on create, though a swipe refresh still
            // fetches them.
            if (listConfigs.size() > 0)
                loadOrderItems();
        }
    }

    protected class LoadOrdersTask extends AsyncTask<Integer, Void, Setting> {
        @Override
        protected Setting doInBackground(Integer... params) {
            // An empty Setting with the exception text as its message is returned when the request
            // throws, so onPostExecute always gets a non-null response.
            Setting response = new Setting();
            try {
                // The request sends the stored lgSetRef and terminalRef, a trcode of 0, a null
                // filter and the list view name, all as strings.
                response = ApiClient.postWithParams("order/browserfill",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValuePair("trcode", Integer.toString(0)),
                                new NameValuePair("filter", null),
                                new NameValuePair("listViewName", listViewName)
                        });
            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting response) {
            if (progressDialog != null)
                progressDialog.dismiss();
            refreshLayout.setRefreshing(false);

            // On failure, a warning appears only if the response carries a message; an exception
            // in doInBackground always supplies one through e.toString().
            if (response.success) {
                // A fresh list is built for each successful response; if data is null the list
                // stays empty and the adapter is not replaced, so the rows already shown remain.
                orderItems = new ArrayList<>();
                if (response.data != null) {
                    JSONArray jsonItems = (JSONArray) response.data;
                    try {
                        for (int i = 0; i < jsonItems.length(); i++) {
                            OrderListItem orderItem = new OrderListItem();
                            JSONObject current = jsonItems.getJSONObject(i);
                            // A row without LOGICALREF is still added, keeping only
                            // OrderListItem's own starting values and no json.
                            if (!current.isNull("LOGICALREF")) {
                                orderItem.logicalRef = current.getInt("LOGICALREF");
                                if (!current.isNull("NAME"))
                                    orderItem.name = current.getString("NAME");

                                if (!current.isNull("ACTIONNAME"))
                                    orderItem.actionName = current.getString("ACTIONNAME");

                                if (!current.isNull("SUBCOUNT"))
                                    orderItem.subCount = current.getInt("SUBCOUNT");

                                orderItem.json = current;
                            }
                            orderItems.add(orderItem);
                        }
                    } catch (JSONException ex) {
                        // A JSONException ends the loop, but the rows parsed before it are kept
                        // and shown: with three rows where the second has a non-numeric
                        // LOGICALREF, getInt throws and the list holds one row.
                        ex.printStackTrace();
                    }

                    // The first row is preselected so the start button works without a tap; an
                    // empty result leaves -1.
                    selectedIndex = orderItems.size() > 0 ? 0 : -1;

                    JsonAdapter adapter = new JsonAdapter(activity, R.layout.adapter_order_listview, orderItems, listConfigs);
                    orderListView.setAdapter(adapter);
                    refreshLayout.setRefreshing(false);
                }
            } else if (response.message != null)
                DialogHelper.showMessage(activity, R.string.warning, response.message);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, so the user cannot dismiss it and it
            // closes only when onPostExecute runs.
            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }
    }
}
