/*
 * Shows a list of orders fetched from the server and lets the user pick one or create one.
 * onCreate runs the six subclass init hooks before anything reads titleRes, listViewName and the
 * other protected settings. It then wires the views and starts LoadConfigTask. If that task
 * returns at least one column definition, LoadOrdersTask fetches the orders and fills the ListView
 * through JsonListAdapter. A new order is collected through NewOrderWizardActivity, and its result
 * drives InsertOrderTask, which posts the order and reloads the list on success. selectedIndex is
 * shared by the row click handler, the start button and every reload.
 */
package app.order.base;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.JsonListAdapter;
import app.orders.enums.RequestCodes;
import app.orders.enums.ResultCodes;
import app.orders.enums.ViewModes;
import app.orders.model.ConfigEntry;
import app.model.Setting;
import app.model.OrderListItem;
import app.model.Invoice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.R;

public abstract class BaseOrderListActivity extends AppCompatActivity {


    protected Activity hostActivity;
    /**
     * Column definitions parsed by LoadConfigTask and handed to every JsonListAdapter that
     * LoadOrdersTask builds; this field is set only once that task has finished.
     */
    protected ArrayList<Invoice> orderItems;

    protected int moduleRef;
    protected int trCode;
    protected int ioCode;
    protected String listViewName;
    protected int titleRes;
    /**
     * Only ViewModes.CREATE and ViewModes.FULL make the add button visible.
     */
    protected int listMode;

    protected ProgressDialog progressDialog;
    protected Button startButton;
    protected Button addButton;
    protected Button backButton;
    protected ListView orderListView;
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Row position that the start button acts on. Each successful load resets it to 0, or to -1
     * when the list is empty.
     */
    protected int selectedIndex = 0;

    protected abstract void initState();

    protected abstract void initMode();

    protected abstract void initData();

    protected abstract void initTitle();

    protected abstract void initFilter();

    protected abstract void initExtras();

    protected abstract void onOrderPicked(int logicalRef, int clientRef, String ficheNo, String clientName, int mode);

    /**
     * These lookups need the layout that onCreate sets before calling this method.
     */
    protected void findViews() {
        startButton = (Button) findViewById(R.id.startButton);
        addButton = (Button) findViewById(R.id.newButton);
        backButton = (Button) findViewById(R.id.backButton);
        orderListView = (ListView) findViewById(R.id.orderListView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    }

    protected void bindClickListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AdapterView.getItemAtPosition returns null for a negative position. With an
                // empty list (selectedIndex -1) the button therefore does nothing.
                OrderListItem item = (OrderListItem) (orderListView.getItemAtPosition(selectedIndex));
                if (item != null) {
                    // RequestCodes.PICK_ORDER is passed as the mode; onActivityResult reloads the
                    // list when that request comes back with ResultCodes.ORDER_CHANGED.
                    onOrderPicked(item.logicalRef, item.clientRef, item.ficheNo, item.clientName, RequestCodes.PICK_ORDER);
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The boolean extras are passed to the wizard unchanged. Its result is handled in
                // onActivityResult under RequestCodes.NEW_ORDER.
                Intent intent = new Intent(hostActivity, NewOrderWizardActivity.class);
                intent.putExtra("Warehouse", true);
                intent.putExtra("Client", true);
                intent.putExtra("Payplan", true);
                intent.putExtra("TradeGroup", true);
                intent.putExtra("RequiredPayplan", false);
                intent.putExtra("RequiredTradeGroup", false);

                startActivityForResult(intent, RequestCodes.NEW_ORDER);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap only records the position; starting work on the order is left to
                // startButton.
                v.setSelected(true);
                selectedIndex = position;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refetches the orders. LoadOrdersTask clears the spinner on both the
                // success and the failure path.
                loadOrders();
            }
        });
    }

    protected void updateButtonVisibility() {
        // The button is only ever made visible here, never hidden, so for other modes its
        // visibility comes from the layout.
        if (listMode == ViewModes.CREATE || listMode == ViewModes.FULL) {
            addButton.setVisibility(View.VISIBLE);
        }
    }

    protected void loadConfig() {
        // A new task object is created on each call because an AsyncTask instance can be executed
        // only once.
        LoadConfigTask task = new LoadConfigTask();
        task.execute();
    }

    protected void loadOrders() {
        LoadOrdersTask task = new LoadOrdersTask();
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.NEW_ORDER &&
                resultCode == ResultCodes.ORDER_CREATED) {
            // -1 and 0 mark a missing extra; the check below rejects them before anything is
            // posted.
            Integer branch = data.getIntExtra("Branch", -1);
            Integer sourceindex = data.getIntExtra("Sourceindex", -1);
            Integer clientref = data.getIntExtra("Clientref", 0);
            Integer paydefref = data.getIntExtra("Paydefref", 0);
            Integer tradeGroupref = data.getIntExtra("TradeGroupref", 0);

            // For example, branch 0, sourceindex 2 and clientref 15 pass this check, while a
            // missing Clientref (0) skips the insert without any message. The five values go in
            // the order InsertOrderTask reads as params[0] to params[4].
            if (branch != -1 &&
                    sourceindex != -1 &&
                    clientref > 0) {
                InsertOrderTask task = new InsertOrderTask();
                task.execute(branch, sourceindex, clientref, paydefref, tradeGroupref);
            }
        } else if (requestCode == RequestCodes.PICK_ORDER && resultCode == ResultCodes.ORDER_CHANGED) {
            loadOrders();
        } else if (requestCode == RequestCodes.RELOAD_ON_RETURN) {
            // Any return from this request reloads the list, whatever the result code.
            loadOrders();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_order_list);

        // hostActivity is assigned only after these hooks, so it is still null while they run.
        initState();
        initMode();
        initData();
        initTitle();
        initFilter();
        initExtras();

        hostActivity = this;
        // By this point titleRes must hold a valid string resource id set by a subclass hook.
        hostActivity.setTitle(getString(titleRes));

        findViews();
        bindClickListeners();
        updateButtonVisibility();
        // Only starts the chain; the order list is loaded once the column config arrives.
        loadConfig();
    }

    /**
     * Expects exactly five Integer params: branch, sourceindex, clientref, paydefref and
     * tradeGroupref, in that order.
     */
    protected class InsertOrderTask extends AsyncTask<Integer, Void, ConfigEntry> {

        @Override
        protected ConfigEntry doInBackground(Integer... params) {

            int branch = params[0];
            int sourceindex = params[1];
            int clientref = params[2];
            int paydefref = params[3];
            int tradeGroupref = params[4];

            // If postForm throws, this freshly built ConfigEntry is returned, so onPostExecute
            // sees success false and the exception text as its message.
            ConfigEntry configEntry = new ConfigEntry();

            try {

                // lgsetRef and terminalRef come from shared static state, and moduleRef, trCode
                // and ioCode come from the subclass settings.
                configEntry = ApiClient.postForm(
                        "orderpicking/orficheinsert", new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("moduleref", Integer.toString(moduleRef)),
                                new NameValue("trcode", Integer.toString(trCode)),
                                new NameValue("iocode", Integer.toString(ioCode)),
                                new NameValue("branch", Integer.toString(branch)),
                                new NameValue("sourceindex", Integer.toString(sourceindex)),
                                new NameValue("clientref", Integer.toString(clientref)),
                                new NameValue("paydefref", Integer.toString(paydefref)),
                                new NameValue("tradeGroupref", Integer.toString(tradeGroupref)),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                        });
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }


        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            // progressDialog is shared by all tasks; the dialog is dismissed before loadOrders
            // runs, and loadOrders then shows its own.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result.success) {
                loadOrders();
            } else {
                // A failure without an errorMessage is dropped without any message.
                if (result.message != null) {
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled by the user, so it stays up
            // until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    protected class LoadOrdersTask extends AsyncTask<Integer, Void, ConfigEntry> {


        @Override
        protected ConfigEntry doInBackground(Integer... params) {

            ConfigEntry configEntry = new ConfigEntry();

            try {

                // The filter is sent as null. Rows are selected only by lgsetRef, terminalRef,
                // trCode and listViewName.
                configEntry = ApiClient.postForm(
                        "order/browserfill", new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("trcode", Integer.toString(trCode)),
                                new NameValue("filter", null),
                                new NameValue("listViewName", listViewName)
                        });
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }


        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result.success) {
                ArrayList<OrderListItem> jsonItems = new ArrayList<OrderListItem>();
                if (result.data != null) {
                    // On success the data is assumed to be a JSONArray of row objects.
                    JSONArray array = (JSONArray) result.data;
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            OrderListItem item = new OrderListItem();
                            JSONObject object = array.getJSONObject(i);

                            // A row without LOGICALREF is skipped, and the other keys are
                            // optional. For example, {"LOGICALREF":7,"CLIENTNAME":null} gives an
                            // item with logicalRef 7 and clientName left at its default. The whole
                            // JSONObject is kept for the adapter's columns.
                            if (!object.isNull("LOGICALREF")) {
                                item.logicalRef = object.getInt("LOGICALREF");
                                if (!object.isNull("CLIENTREF")) {
                                    item.clientRef = object.getInt("CLIENTREF");
                                }
                                if (!object.isNull("FICHENO")) {
                                    item.ficheNo = object.getString("FICHENO");
                                }
                                if (!object.isNull("CLIENTNAME")) {
                                    item.clientName = object.getString("CLIENTNAME");
                                }
                                item.json = object;
                                jsonItems.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException ends the loop early; the rows parsed before it are still
                        // shown.
                        e.printStackTrace();
                    }
                }

                // The old selection is meaningless once the adapter is replaced. -1 for an empty
                // list makes the start button do nothing.
                selectedIndex = jsonItems.size() > 0 ? 0 : -1;
                JsonListAdapter adapter =
                        new JsonListAdapter(hostActivity, R.layout.adapter_order_listview, jsonItems, orderItems);
                orderListView.setAdapter(adapter);
                // The swipe indicator is cleared here and also in the failure branch below.
                refreshLayout.setRefreshing(false);
            } else {
                refreshLayout.setRefreshing(false);
                if (result.message != null) {
                    DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(hostActivity,
                    hostActivity.getResources().getString(R.string.loading),
                    hostActivity.getResources().getString(R.string.please_wait), true, false);
        }
    }

    protected class LoadConfigTask extends AsyncTask<String, Void, Setting> {


        @Override
        protected Setting doInBackground(String... params) {

            // Runs off the UI thread; parsing into Invoice objects waits for onPostExecute
            // because it needs the activity.
            return DesignLoader.fetchDesign(listViewName);
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {

            orderItems =
                    DesignLoader.parseColumns(hostActivity, result);

            // If no columns are configured, orders are never requested and the list stays empty.
            if (orderItems.size() > 0) {
                loadOrders();
            }
        }
    }

}
