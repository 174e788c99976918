/*
 * Shows a searchable, pull-to-refresh list of orders and opens the one the user picks, while
 * subclasses supply the arguments, toolbar, adapter, data and the step that opens an order.
 * onCreate runs the subclass hooks, binds the views and listeners, then starts LoadListViewTask,
 * which fetches the list design named by listViewName and runs a first search if that design
 * yields any columns. Every later search goes through searchOrders: Enter in the search box, a
 * swipe refresh, or onRestart. searchOrders remembers the filter and runs OrderFillTask, which
 * posts it to the server and rebuilds the list adapter. The start button opens the row at
 * selectedIndex through openOrder.
 */
package app.barcode.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.Invoice;
import app.model.OrderListItem;
import app.model.Setting;
import app.orders.model.ConfigEntry;
import app.constants.RequestCodes;
import app.orders.adapter.JsonAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public abstract class OrderListBaseActivity extends ScannerBaseActivity {
    /**
     * Column definitions that DesignLoader.parseColumns builds from the fetched list design. Each
     * new JsonAdapter receives them along with the order rows, and an empty result means the first
     * search never runs.
     */
    protected ArrayList<Invoice> orders;
    protected ListView orderListView;
    protected int rowLayoutResId;
    protected int titleResId;
    /**
     * The row the start button opens. A tap sets it, a non-empty load resets it to 0 and an empty
     * load sets it to -1.
     */
    protected int selectedIndex = 0;
    protected Button startButton;
    protected Button backButton;
    /**
     * Both background tasks send this name. onCreate reads it only after the subclass hooks have
     * run, so a subclass can fill it in one of them.
     */
    protected String listViewName;
    private EditText searchEditText;
    private InputMethodManager softInputManager;
    /**
     * Filter of the most recent search, which onRestart reuses; null means the search box was
     * empty.
     */
    private String lastFilter;
    protected SwipeRefreshLayout refreshLayout;

    protected abstract void readArguments();

    protected abstract void setupToolbar();

    protected abstract void setupAdapter();

    protected abstract void setupData();

    /**
     * Default row layout. onCreate calls this after setupAdapter and before any task runs, so an
     * override decides the layout that every later JsonAdapter uses.
     */
    protected void setRowLayout() {
        this.rowLayoutResId = R.layout.adapter_order_listview;
    }

    protected abstract void openOrder(int pprodOrdRef, int producedItemRef, int pprodOrdFicheRef, String itemName,
                                      int status, boolean requireCsnoEntry, boolean singleScreenMode, int requestCode);

    @Override
    protected void onScanned(String barcode) {

    }

    /**
     * The filter is stored before the task starts so that onRestart can repeat the same search. A
     * null filter reaches the task as one null argument, not as an empty argument array.
     */
    protected void searchOrders(String filter) {
        this.lastFilter = filter;
        new OrderFillTask().execute(lastFilter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        // Runs first so the base class has set activity, which setTitle and both tasks use.
        super.onCreate(savedState);
        this.readArguments();
        // The layout must be in place before bindViews looks up the views and setListeners
        // attaches to them.
        setContentView(R.layout.activity_planned_base_order_list);
        this.setupToolbar();
        this.setupAdapter();
        this.setupData();
        this.bindViews();
        this.setListeners();
        // titleResId must name a string resource by now, so a subclass sets it in one of the hooks
        // above.
        this.activity.setTitle(getString(this.titleResId));
        this.setRowLayout();
        this.softInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Starts the design load, which in turn starts the first search.
        loadOrderList();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Repeats the last search when the activity comes back after being stopped, so the list is
        // current without user action.
        searchOrders(lastFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The base onResume has just registered the listener and started the hardware scanner.
        // Stopping it here keeps it off while this list is shown.
        AppSettings.scanner.stop();
    }

    protected void setListeners() {
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // An empty box maps to null, meaning a search with no filter; typing "42"
                        // searches for "42".
                        String filter = searchEditText.getText().length() > 0 ? searchEditText.getText().toString() : null;
                        searchOrders(filter);
                        return true;
                    }
                    // Other key-down events are not consumed, so ordinary typing still reaches the
                    // field.
                    return false;
                }
                // Every event that is not a key-down is consumed, including the key-up of Enter.
                return true;
            }

        });
        searchEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only on a real press. It selects all the text so the next keystroke
                // replaces it, then forces the soft keyboard open.
                if (v.isPressed()) {
                    searchEditText.setSelection(0, searchEditText.getText().length());
                    searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    softInputManager.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectedOrder();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only records the choice; nothing opens until the start button is pressed.
                view.setSelected(true);
                selectedIndex = i;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses the same filter rule as the Enter key, so a refresh keeps whatever the
                // search box holds.
                String filter = searchEditText.getText().length()>0?searchEditText.getText().toString():null;
                searchOrders(filter);
            }
        });
    }

    protected void bindViews() {
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        startButton = (Button) findViewById(R.id.startButton);
        backButton = (Button) findViewById(R.id.backButton);
        orderListView = (ListView) findViewById(R.id.orderListView);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    }

    protected void loadOrderList() {
        new LoadListViewTask().execute();
    }

    protected void openSelectedOrder() {
        OrderListItem item = (OrderListItem) orderListView.getItemAtPosition(this.selectedIndex);
        // If no item is found at the index, nothing opens.
        if (item != null) {
            // Passes the row's references and flags, with singleScreenMode set to false and
            // OPEN_ORDER as the request code.
            openOrder(
                    item.id, item.itemRef, item.orderFicheRef, item.itemName, item.status,
                    item.csNoEntry, false,
                    RequestCodes.OPEN_ORDER
            );
        }
    }

    protected class OrderFillTask extends AsyncTask<String, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(String... params) {
            ConfigEntry result = new ConfigEntry();
            try {
                // The form carries the set ref, terminal ref, transaction code, filter and list
                // name. If the task gets no arguments, the text "null" is sent as the filter.
                result = ApiClient.postForm(
                        "order/browserfill",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValue("trcode", Integer.toString(trCode)),
                                new NameValue("filter", params.length == 0 ? "null" : params[0]),
                                new NameValue("listViewName", listViewName),
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the empty ConfigEntry is returned with the exception text, which
                // onPostExecute shows in a warning dialog when success is false.
                result.message = e.toString();
            }
            return result;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(ConfigEntry result) {
            // Dismissed first so the dialog closes on both branches.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result.success) {
                ArrayList<OrderListItem> orderList = new ArrayList<>();
                if (result.data != null) {
                    // data is cast to a JSONArray, and each element becomes one row.
                    JSONArray array = (JSONArray) result.data;
                    try {
                        for (int i = 0; i < array.length(); i++) {
                            OrderListItem order = new OrderListItem();

                            JSONObject jsonOrderHeader = array.getJSONObject(i);
                            // Elements without LOGICALREF are still added to the list, as rows
                            // with default field values.
                            if (!jsonOrderHeader.isNull("LOGICALREF")) {
                                order.id = jsonOrderHeader.getInt("LOGICALREF");
                                if (!jsonOrderHeader.isNull("PPRODORDFICHEREF"))
                                    order.orderFicheRef = jsonOrderHeader.getInt("PPRODORDFICHEREF");
                                if (!jsonOrderHeader.isNull("ITEMREF"))
                                    order.itemRef = jsonOrderHeader.getInt("ITEMREF");
                                if (!jsonOrderHeader.isNull("STATUS"))
                                    order.status = jsonOrderHeader.getInt("STATUS");
                                if (!jsonOrderHeader.isNull("STATUSINFO"))
                                    jsonOrderHeader.getString("STATUSINFO");
                                if (!jsonOrderHeader.isNull("FICHENO")) {
                                    order.ficheNo = jsonOrderHeader.getString("FICHENO");
                                }
                                if (!jsonOrderHeader.isNull("LGPRODORDFICHENO")) {
                                    jsonOrderHeader.getString("LGPRODORDFICHENO");
                                }
                                if (!jsonOrderHeader.isNull("SOURCENAME")) {
                                    jsonOrderHeader.getString("SOURCENAME");
                                }
                                if (!jsonOrderHeader.isNull("DESTNAME")) {
                                    jsonOrderHeader.getString("DESTNAME");
                                }
                                if (!jsonOrderHeader.isNull("ITEMCODE")) {
                                    order.itemCode = jsonOrderHeader.getString("ITEMCODE");
                                }
                                if (!jsonOrderHeader.isNull("ITEMNAME")) {
                                    order.itemName = jsonOrderHeader.getString("ITEMNAME");
                                }
                                if (!jsonOrderHeader.isNull("UNITCODE")) {
                                    order.unitCode = jsonOrderHeader.getString("UNITCODE");
                                }
                                if (!jsonOrderHeader.isNull("PLNAMOUNT")) {
                                    order.plannedAmount = jsonOrderHeader.getDouble("PLNAMOUNT");
                                }
                                if (!jsonOrderHeader.isNull("ISCSNOENTRY")) {
                                    order.csNoEntry = jsonOrderHeader.getBoolean("ISCSNOENTRY");
                                }
                                // Keeps the raw object on the row, so every key in it stays
                                // available to the adapter, not only the fields copied above.
                                order.json = jsonOrderHeader;
                            }

                            orderList.add(order);
                        }
                    } catch (JSONException e) {
                        // A malformed element ends the loop, but the rows parsed before it are
                        // still shown.
                        e.printStackTrace();
                    }
                }
                // For example, 5 rows select row 0 and 0 rows give -1.
                selectedIndex = orderList.size() > 0 ? 0 : -1;
                // A fresh adapter replaces the old list each time, using the row layout and the
                // design columns held in orders.
                orderListView.setAdapter(new JsonAdapter(
                        activity, rowLayoutResId, orderList, orders));
                // Stops the swipe spinner; the failure branch does the same.
                refreshLayout.setRefreshing(false);
            } else {
                refreshLayout.setRefreshing(false);
                String message = result.message;
                // A failure with no message ends with no dialog.
                if (message != null)
                    DialogHelper.showMessage(activity, R.string.warning, message);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be cancelled, so the user waits until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait),
                    true, false);
        }

    }

    /**
     * Fetches the list design named by listViewName off the main thread, then parses its columns
     * on the main thread.
     */
    protected class LoadListViewTask extends AsyncTask<String, Void, Setting> {
        @Override
        protected Setting doInBackground(String... params) {
            return DesignLoader.fetchDesign(listViewName);
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            // Replaces orders. If it has no columns, no search runs and the list stays empty.
            orders = DesignLoader.parseColumns(activity, result);
            if (orders.size() > 0) {
                // Uses whatever the search box holds at this moment, with empty meaning null.
                String filter = searchEditText.getText().length() > 0 ?
                        searchEditText.getText().toString() : null;
                searchOrders(filter);

            }
        }
    }
}
