/*
 * Lists orders for picking and lets the user open one, create one, or refresh the list. onCreate
 * fetches the column design for listViewName, and only once that yields columns does
 * LoadOrdersTask post to order/browserfill and fill the list through a JsonAdapter built from
 * those columns. The chosen row is tracked in selectedPosition and handed to
 * OrderPickingDetailActivity; a new order goes through NewOrderWizardActivity, whose result drives
 * InsertOrderTask and then a reload. Both order tasks share the progressDialog field, showing it
 * before the request and dismissing it afterwards.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.OrderPicking;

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

import app.orders.adapter.JsonAdapter;
import app.model.Setting;
import app.model.Invoice;
import app.model.OrderListItem;
import app.constants.PermissionCodes;
import app.constants.ResultCodes;
import app.constants.RequestCodes;
import app.constants.ResultCodes2;
import app.constants.ScanResult;
import app.constants.TransactionCodes;
import app.constants.TransactionIoCodes;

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

public class OrderPickingListActivity extends AppCompatActivity {
    private Button startButton;
    private Button newButton;
    /**
     * Key sent both to the design loader and to the order query, so the columns and the rows come
     * from the same list view; it is set in initListViewName before any task runs.
     */
    protected String listViewName;
    private Button backButton;
    private ListView orderListView;
    private Activity activity;
    /**
     * Column definitions parsed from the design; LoadOrdersTask hands them to the adapter, which
     * is why the first order load is started only from LoadListLayoutTask.onPostExecute.
     */
    protected ArrayList<Invoice> columnInfos;
    /**
     * Row the start button opens: 0 after a non-empty load and -1 after an empty one.
     */
    private int selectedPosition = 0;
    private ProgressDialog progressDialog;
    private int userRole;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The answer comes back through onActivityResult under requestCode, where orderDetail together
     * with orderDetailDone triggers a reload.
     */
    private void openOrderDetail(int orficheRef, int clientRef, String ficheNo, String clientName,int requestCode) {
        Intent intent = new Intent(activity, OrderPickingDetailActivity.class);
        intent.putExtra("Orficheref", orficheRef);
        intent.putExtra("Clientref", clientRef);
        intent.putExtra("Ficheno", ficheNo);
        intent.putExtra("ClientName",clientName);
        startActivityForResult(intent, requestCode);
    }

    private void setListeners() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AdapterView.getItemAtPosition returns null for a negative position, so after an
                // empty load (selectedPosition -1) the null check turns this click into a no-op.
                OrderListItem item = (OrderListItem) orderListView.getItemAtPosition(selectedPosition);
                if (item != null) {
                    openOrderDetail(item.logicalRef, item.clientRef, item.ficheNo, item.clientName, RequestCodes.orderDetail);
                }
            }
        });
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wizard's answer under RequestCodes.newOrder, carrying Branch, Sourceindex,
                // Clientref and Paydefref extras, is read in onActivityResult and turned into an
                // insert.
                Intent intent = new Intent(activity, NewOrderWizardActivity.class);
                intent.putExtra("Warehouse", true);
                intent.putExtra("Client", true);
                intent.putExtra("Payplan", true);
                intent.putExtra("RequiredPayplan", false);
                startActivityForResult(intent, RequestCodes.newOrder);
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
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only records the row; opening it happens through the start button, which reads
                // selectedPosition.
                view.setSelected(true);
                selectedPosition = position;
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads orders with the columns already parsed, without fetching the design
                // again; onPostExecute clears the refreshing indicator.
                loadOrders();
            }
        });
    }

    private void bindViews() {
        startButton = (Button) findViewById(R.id.startButton);
        newButton = findViewById(R.id.newButton);
        backButton =  findViewById(R.id.backButton);
        orderListView =  findViewById(R.id.orderListView);
        refreshLayout = findViewById((R.id.refreshLayout));
    }

    private void loadOrders() {
        LoadOrdersTask task = new LoadOrdersTask();
        task.execute();
    }

    // Only some user roles may create new orders
    private void updateNewButtonVisibility() {
        // The button is only ever made visible here, so other roles keep whatever visibility the
        // layout gives it.
        if (userRole == ScanResult.failure || userRole == ScanResult.success)
            newButton.setVisibility(View.VISIBLE);
    }

    private class LoadOrdersTask extends AsyncTask<Integer, Void, Setting> {

        @Override
        protected Setting doInBackground(Integer... params) {
            // Starts as an empty Setting so a failed request still returns an object, with the
            // exception text in message for onPostExecute to show.
            Setting response = new Setting();
            try {
                NameValuePair postData[] = {
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValuePair("trcode", Integer.toString(0)),
                        new NameValuePair("filter", null),
                        new NameValuePair("listViewName", listViewName)
                };
                response = ApiClient.postWithParams("order/browserfill", postData);
            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            // Dismissed before the result is checked, so the dialog closes on failure as well.
            if (progressDialog != null)
                progressDialog.dismiss();
            refreshLayout.setRefreshing(false);
            if (result.success) {
                ArrayList<OrderListItem> list = new ArrayList<OrderListItem>();
                if (result.data != null) {
                    JSONArray arry = (JSONArray) result.data;
                    OrderListItem order;
                    try {
                        for (int i = 0; i < arry.length(); i++) {
                            order= new OrderListItem();
                            JSONObject jsonobject;
                            jsonobject = arry.getJSONObject(i);
                            // Rows without LOGICALREF are dropped, since that ref is what the
                            // detail screen is opened with; the other fields are optional and keep
                            // their defaults when null.
                            if (!jsonobject.isNull("LOGICALREF")) {
                                order.logicalRef = jsonobject.getInt("LOGICALREF");
                                if (!jsonobject.isNull("CLIENTREF")) {
                                    order.clientRef = jsonobject.getInt("CLIENTREF");
                                }

                                if (!jsonobject.isNull("FICHENO")) {
                                    order.ficheNo = jsonobject.getString("FICHENO");
                                }

                                if (!jsonobject.isNull("CLIENTNAME")) {
                                    order.clientName = jsonobject.getString("CLIENTNAME");
                                }
                                // The whole row is kept on the item and handed to JsonAdapter
                                // together with columnInfos.
                                order.json = jsonobject;
                                list.add(order);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed row stops parsing at that point; rows already added are
                        // still shown.
                        e.printStackTrace();
                    }
                }
                // Resets the selection to the first row, or to -1 when the list is empty so the
                // start button does nothing.
                selectedPosition = list.size() > 0 ? 0 : -1;
                JsonAdapter adapter = new JsonAdapter(activity, R.layout.adapter_order_listview, list, columnInfos);
                orderListView.setAdapter(adapter);
            } else {
                // A failure without a message ends silently, with the old list left in place.
                if (result.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable (last argument false), so the user waits until onPostExecute
            // dismisses it; InsertOrderTask writes the same field.
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);

        }
    }

    protected void loadListLayout() {
        LoadListLayoutTask loadListLayoutTask = new LoadListLayoutTask();
        loadListLayoutTask.execute();
    }

    protected class LoadListLayoutTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... params) {
            // Runs without a progress dialog; the order load that follows shows one.
            Setting result = DesignLoader.fetchDesign(listViewName);
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            columnInfos = DesignLoader.parseColumns(activity, result);
            // If the design yields no columns, orders are never loaded and the list stays empty.
            if (columnInfos.size() > 0) {
                loadOrders();
            }
        }

    }

    protected void initListViewName() {
        // Protected so a subclass can override it with another key; onCreate calls it before
        // loadListLayout.
        listViewName = "OrderPickingListActivity-ListView";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RequestCodes.newOrder && resultCode == ResultCodes2.newOrderCreated) {
            // Missing extras fall back to -1 or 0, which the check below rejects; for example
            // Branch 2, Sourceindex 1, Clientref 0 inserts nothing, while Paydefref 0 is accepted.
            Integer branch = intent.getIntExtra("Branch", -1);
            Integer sourceIndex = intent.getIntExtra("Sourceindex", -1);
            Integer clientRef = intent.getIntExtra("Clientref", 0);
            Integer paydefRef = intent.getIntExtra("Paydefref", 0);
            if (branch != -1 && sourceIndex != -1 && clientRef > 0) {
                InsertOrderTask task = new InsertOrderTask();
                // Argument order must match the index reads in InsertOrderTask.doInBackground:
                // branch, source index, client ref, pay-def ref.
                task.execute(branch, sourceIndex, clientRef, paydefRef);
            }
        } else if (requestCode == RequestCodes.orderDetail && resultCode == ResultCodes2.orderDetailDone) {
            loadOrders();
        } else if (requestCode == RequestCodes.orderRefresh) {
            loadOrders();
        }
    }

    private class InsertOrderTask extends AsyncTask<Integer, Void, Setting> {

        @Override
        protected Setting doInBackground(Integer... params) {
            int branch = params[0];
            int sourceIndex = params[1];
            int clientRef = params[2];
            int paydefRef = params[3];
            Setting response = new Setting();
            try {
                NameValuePair postData[] = {
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("moduleref", Integer.toString(PermissionCodes.reserved119)),
                        new NameValuePair("trcode", Integer.toString(TransactionCodes.undefined)),
                        new NameValuePair("iocode", Integer.toString(TransactionIoCodes.undefined)),
                        new NameValuePair("branch", Integer.toString(branch)),
                        new NameValuePair("sourceindex", Integer.toString(sourceIndex)),
                        new NameValuePair("clientref", Integer.toString(clientRef)),
                        new NameValuePair("paydefref", Integer.toString(paydefRef)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))
                };
                // On success onPostExecute reloads the list so the new order appears; on failure
                // the server or exception message is shown.
                response = ApiClient.postWithParams("orderpicking/orficheinsert", postData);
            } catch (Exception e) {
                e.printStackTrace();
                response.message = e.toString();
            }
            return response;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting result) {
            // Dismissed here, after which loadOrders shows a fresh dialog of its own.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result.success) {
                loadOrders();
            } else {
                if (result.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity,
                    activity.getResources().getString(R.string.loading),
                    activity.getResources().getString(R.string.please_wait), true, false);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: listViewName, userRole and activity must be set and the views bound
        // before the listeners, the button check and the design load use them.
        setContentView(R.layout.activity_base_order_list);
        initListViewName();
        userRole = ParameterCache.getParameter(ResultCodes.userRoleParameter);
        activity = this;
        bindViews();
        setListeners();
        updateNewButtonVisibility();
        loadListLayout();
    }
}
