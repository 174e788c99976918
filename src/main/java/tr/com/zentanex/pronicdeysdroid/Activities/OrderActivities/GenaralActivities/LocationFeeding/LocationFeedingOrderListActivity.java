/*
 * Shows location-feeding orders in a list, lets the user pick one and open it, and creates new
 * orders from wizard input. onCreate binds the views and listeners, reads the create permission
 * and starts LoadListViewTask. Only when that task yields at least one column does LoadOrdersTask
 * fetch the orders, which then fill the list through a JsonAdapter built from the orders and those
 * columns. The New button opens the wizard, whose orderCreated result runs InsertOrderTask and
 * then reloads the list. A detail screen returning orderUpdated, or a swipe refresh, also reloads
 * it. The tasks share the progressDialog field and the orders, filters and selectedPosition state
 * kept on the activity.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationFeeding;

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

import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.constants.ResultCodes2;
import app.model.Invoice;
import app.model.OrderListItem;
import app.model.Setting;
import app.orders.adapter.JsonAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

public class LocationFeedingOrderListActivity extends AppCompatActivity {

    /**
     * This is set to this activity in onCreate, and the tasks and intents use it as their Context.
     */
    private Activity activity;
    /**
     * InsertOrderTask and LoadOrdersTask share this field. After a successful insert, the insert
     * dialog is dismissed before loadOrders shows a new one.
     */
    private ProgressDialog progressDialog;
    private Button startButton;
    private Button newButton;
    private Button backButton;
    private ListView orderListView;
    private ArrayList<OrderListItem> orders;
    /**
     * These are the column definitions parsed by LoadListViewTask and handed to the JsonAdapter.
     * The field stays null until that task finishes.
     */
    private ArrayList<Invoice> filters;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The Start button acts on this position. Each load sets it to 0, or to -1 for an empty list,
     * and an item click moves it.
     */
    private int selectedPosition = 0;
    private String listViewName;
    /**
     * This flag is true only when the cached locationFeedingNewOrder parameter equals 1.
     */
    private boolean canCreateOrder;

    private void initListViewName() {
        this.listViewName = "LocationFeedingOrderListActivity-ListView";
    }

    private void openDetail(int orderFicheRef, String ficheNo, int branch, int sourceIndex, String sourceLocCode, int requestCode) {
        Intent i = new Intent(activity, LocationFeedingOrderDetailActivity.class);
        i.putExtra("Locorderficheref", orderFicheRef);
        i.putExtra("Ficheno", ficheNo);
        i.putExtra("Branch", branch);
        i.putExtra("Sourceindex", sourceIndex);
        i.putExtra("SourceLocationCode", sourceLocCode);
        startActivityForResult(i, requestCode);
    }

    private void bindListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AdapterView returns null for a negative position or when no adapter is set, so
                // the null check covers an empty list and a list that has not loaded yet.
                OrderListItem item = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);

                if (item != null)
                    openDetail(item.logicalRef, item.ficheNo, item.branch, item.sourceIndex,
                            item.sourceLocCode, RequestCodes.orderDetail);
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wizard is asked for a warehouse plus source and target locations. Its reply
                // is handled in onActivityResult under newOrder.
                Intent i = new Intent(activity, NewOrderWizardActivity.class);
                i.putExtra("Warehouse", true);
                i.putExtra("SourceAndTargetLocation", true);
                startActivityForResult(i, RequestCodes.newOrder);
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
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                // A click only records the position; nothing opens until Start is pressed.
                selectedPosition = i;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrders();
            }
        });
    }

    private void bindViews() {
        startButton = findViewById(R.id.startButton);
        newButton = findViewById(R.id.newButton);
        backButton = findViewById(R.id.backButton);
        orderListView = findViewById(R.id.orderListView);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    private void loadListViewConfig(){
        new LocationFeedingOrderListActivity.LoadListViewTask().execute();
    }

    private void loadOrders() {
        new LocationFeedingOrderListActivity.LoadOrdersTask().execute();
    }

    private void loadPermission() {
        // Any cached value other than 1 denies creation.
        this.canCreateOrder = ParameterCache.getParameter(ResultCodes.locationFeedingNewOrder) == 1;
    }

    private void updateNewButton() {
        // The button is only ever made visible here, so without permission it keeps the visibility
        // set by the layout.
        if (this.canCreateOrder) {
            newButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The getIntExtra defaults mark a missing value: -1 for branch and source index, and 0 for
        // the location refs. For example, Branch 0, Sourceindex 2 and SourceLocationref 15 with
        // TargetLocationref 0 fails the check below, so no order is inserted and nothing is shown.
        if (requestCode == RequestCodes.newOrder && resultCode == ResultCodes2.orderCreated) {
            Integer branch = data.getIntExtra("Branch", -1);
            Integer sourceIndex = data.getIntExtra("Sourceindex", -1);
            Integer sourceLocationRef = data.getIntExtra("SourceLocationref", 0);
            Integer targetLocationRef = data.getIntExtra("TargetLocationref", 0);

            if (branch != -1 && sourceIndex != -1 && sourceLocationRef > 0 && targetLocationRef > 0)
                new LocationFeedingOrderListActivity.InsertOrderTask().execute(branch, sourceIndex, sourceLocationRef, targetLocationRef);
        } else if (requestCode == RequestCodes.orderDetail && resultCode == ResultCodes2.orderUpdated) {
            // A detail screen that reports an update triggers a full reload of the list.
            loadOrders();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen reuses the layout of the shared order list, so bindViews expects its view
        // ids.
        setContentView(R.layout.activity_base_order_list);
        this.activity = this;

        // The name must be set before loadListViewConfig, because LoadListViewTask and
        // LoadOrdersTask both send it to the server.
        initListViewName();

        bindViews();
        bindListeners();
        loadPermission();
        updateNewButton();

        // Orders are not loaded here. LoadListViewTask starts the load once the columns arrive.
        loadListViewConfig();
    }

    /**
     * The arguments are, in order: branch, source index, source location ref and target location
     * ref, as onActivityResult passes them.
     */
    private class InsertOrderTask extends AsyncTask<Integer, Void, Setting> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Setting doInBackground(Integer... integers) {

            int branch = integers[0];
            int sourceIndex = integers[1];
            int sourceLocationRef = integers[2];
            int destLocationRef = integers[3];

            Setting returnSetting = new Setting();

            // Exceptions are caught and the fresh Setting is returned with the error text as its
            // message, so onPostExecute never gets a null result.
            try {
                returnSetting = ApiClient.postWithParams("locationfeedingorder/locorderficheinsert", new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("branch", Integer.toString(branch)),
                        new NameValuePair("sourceindex", Integer.toString(sourceIndex)),
                        new NameValuePair("sourcelocationref", Integer.toString(sourceLocationRef)),
                        new NameValuePair("destlocationref", Integer.toString(destLocationRef)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                });
            } catch (Exception e) {
                e.printStackTrace();
                // toString never returns null, so a caught failure always reaches the warning
                // branch in onPostExecute.
                returnSetting.message = e.toString();
            }

            return returnSetting;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean isSucceded = result.success;
            String key = result.message;

            if (isSucceded) {
                // A successful insert reloads the list, so the new order appears in it.
                loadOrders();
            } else if (key != null) {
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }

    private class LoadOrdersTask extends AsyncTask<Integer, Void, Setting> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);

        }

        @Override
        protected Setting doInBackground(Integer... pageNumber) {
            Setting returnSetting = new Setting();

            try {
                // The request sends trcode 0, a null filter and this screen's list view name.
                returnSetting = ApiClient.postWithParams("order/browserfill",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                new NameValuePair("trcode", Integer.toString(0)),
                                new NameValuePair("filter", null),
                                new NameValuePair("listViewName", listViewName)
                        });
            } catch (Exception e) {
                e.printStackTrace();
                returnSetting.message = e.toString();
            }

            return returnSetting;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean isSucceded = result.success;
            String key = result.message;

            // The refresh spinner is stopped whether or not the load succeeds.
            refreshLayout.setRefreshing(false);

            if (isSucceded) {
                // The list is replaced even when data is null, so a success without data shows an
                // empty list.
                orders = new ArrayList<>();
                if (result.data != null) {
                    JSONArray array = (JSONArray) result.data;

                    try {
                        for (int i = 0; i < array.length(); i++) {
                            OrderListItem item = new OrderListItem();
                            JSONObject orderFiche = array.getJSONObject(i);

                            // An entry without LOGICALREF is still added, but as an item with
                            // default fields and no json attached.
                            if (!orderFiche.isNull("LOGICALREF")) {
                                item.logicalRef = orderFiche.getInt("LOGICALREF");

                                if(!orderFiche.isNull("STFICHEREF"))
                                    item.stFicheRef = orderFiche.getInt("STFICHEREF");

                                if(!orderFiche.isNull("CLIENTREF"))
                                    item.clientRef = orderFiche.getInt("CLIENTREF");

                                if(!orderFiche.isNull("BRANCH"))
                                    item.branch = orderFiche.getInt("BRANCH");

                                if(!orderFiche.isNull("SOURCEINDEX"))
                                    item.sourceIndex = orderFiche.getInt("SOURCEINDEX");

                                // read but not stored on the item
                                if (!orderFiche.isNull("DESTINDEX"))
                                    orderFiche.getInt("DESTINDEX");

                                if (!orderFiche.isNull("FICHENO"))
                                    item.ficheNo = orderFiche.getString("FICHENO");

                                if (!orderFiche.isNull("CLIENTNAME"))
                                    item.clientName = orderFiche.getString("CLIENTNAME");

                                if (!orderFiche.isNull("ISCSNOENTRY"))
                                    item.csNoEntry = orderFiche.getBoolean("ISCSNOENTRY");

                                if (!orderFiche.isNull("SOURCELOCCODE"))
                                    item.sourceLocCode = orderFiche.getString("SOURCELOCCODE");

                                item.json = orderFiche;
                            }

                            orders.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // For example, three parsed items select position 0, and an empty list gives -1,
                // which the Start button's null check then covers.
                selectedPosition = orders.size() > 0 ? 0 : -1;

                JsonAdapter adapter = new JsonAdapter(activity, R.layout.adapter_order_listview, orders, filters);
                orderListView.setAdapter(adapter);
            } else if (key != null) {
                // Load failures are shown through showConfirm, while insert failures use
                // showMessage.
                DialogHelper.showConfirm(activity, R.string.warning, result.message);
            }
        }
    }

    private class LoadListViewTask extends AsyncTask<String, Void, Setting> {
        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            // The columns are parsed from the design response. The adapter in LoadOrdersTask uses
            // the same list as its column filters.
            filters = DesignLoader.parseColumns(activity, result);

            // With no columns, orders are not loaded automatically; only a swipe refresh can load
            // them then.
            if (filters.size() > 0) {
                loadOrders();
            }
        }

        @Override
        protected Setting doInBackground(String... strings) {
            // The design is fetched on the background thread under this screen's list view name.
            return DesignLoader.fetchDesign(listViewName);
        }
    }
}
