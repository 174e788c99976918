/*
 * Lists counting orders fetched from the server and opens a detail screen for the selected one.
 * onCreate first loads the list's column design in the background, and only when that yields at
 * least one column does it request the orders. Swipe refreshes and qualifying detail results
 * refetch the orders and rebuild the adapter with the same columns. selectedPosition is shared by
 * the row click listener, the start button and the fetch result, and decides which row the start
 * button opens.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Counting;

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

public class CountingOrderListActivity extends AppCompatActivity {
	
	private Activity activity;
	private Button startButton;
	private Button backButton;
	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	private ProgressDialog loadingDialog;
	
	protected String listViewName;
	protected ArrayList<OrderListItem> orders;
	protected ArrayList<Invoice> columns;
	/**
	 * Reset after each fetch to 0, or to -1 when the list is empty; at -1 getItemAtPosition
	 * returns null, so the start button does nothing.
	 */
	private int selectedPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_counting_order_list);
		activity = this;
		initListViewName();
		bindViews();
		setupListeners();
		setupEmpty();
		// Orders are not fetched here; LoadListSettingsTask starts the fetch once columns exist.
		loadListSettings();
	}

	private void startOrderDetail(
			int logicalRef, String ficheNo, int branch, int sourceIndex) {
		Intent intent = new Intent(activity, CountingOrderDetailActivity.class);
		intent.putExtra("Cntficheref", logicalRef);
		intent.putExtra("Ficheno", ficheNo);
		intent.putExtra("Branch", branch);
		intent.putExtra("Sourceindex", sourceIndex);
		startActivityForResult(intent, RequestCodes.orderDetail);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is refetched when the detail screen returns ResultCodes.orderDetail, or for
		// RequestCodes.orderRefresh whatever the result code; any other result leaves the list
		// unchanged.
		if ((requestCode == RequestCodes.orderDetail
				&& resultCode == ResultCodes.orderDetail)
				|| requestCode == RequestCodes.orderRefresh) {
			// The dialog cannot be cancelled by the user (last argument false) and is dismissed in
			// FetchOrdersTask.onPostExecute.
			loadingDialog = ProgressDialog.show(activity,	
					activity.getResources().getString(R.string.loading),	
					activity.getResources().getString(R.string.please_wait), true, false);
			loadOrders();
		}
	}

	private class FetchOrdersTask extends AsyncTask<Integer, Void, Setting> {
		
		@Override
		protected Setting doInBackground(Integer... args) {
			Setting setting = new Setting();
			// On any exception the Setting created above is returned with the exception's text
			// as its message, which onPostExecute shows.
			try {
				// trcode is sent as 0 and filter as null; listViewName is the same name used for
				// the design fetch.
				setting = ApiClient.postWithParams("order/browserfill", 
						new NameValuePair[]{
						new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
						new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
						new NameValuePair("trcode", Integer.toString(0)),
						new NameValuePair("filter", null),
						new NameValuePair("listViewName", listViewName)
					});
			} catch (Exception ex) {
				ex.printStackTrace();
				setting.message = ex.toString();
			}
			return setting;
		}
		
		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(Setting setting) {
			// A dialog exists only after a detail result, so the first load and swipe refreshes
			// arrive here with it null or already dismissed.
			if (loadingDialog != null) loadingDialog.dismiss();
			refreshLayout.setRefreshing(false);
			if (setting.success) {
				// Each successful fetch replaces the list rather than appending to it.
				orders = new ArrayList<OrderListItem>();
				if (setting.data != null) {
					JSONArray array = (JSONArray)setting.data;
					try {
						for (int i = 0; i < array.length(); i++) {
							OrderListItem item = new OrderListItem();
							JSONObject json = array.getJSONObject(i);  
							// An element without LOGICALREF is still added, as an item with
							// default fields and no json; the other keys are read only when
							// LOGICALREF is present.
							if(!json.isNull("LOGICALREF")) {
								item.logicalRef = json.getInt("LOGICALREF");
								if(!json.isNull("BRANCH")) 
									item.branch = json.getInt("BRANCH");
								if(!json.isNull("SOURCEINDEX")) 
									item.sourceIndex = json.getInt("SOURCEINDEX");
								if(!json.isNull("FICHENO")) 
									item.ficheNo = json.getString("FICHENO");
								item.json = json; 
							}
							orders.add(item);
						} 
					} catch (JSONException e) { 
						e.printStackTrace();
					}
				}
				
				// For example, three rows give 0, so the start button opens the first row until
				// another is tapped; no rows give -1. A failed fetch without a message shows
				// nothing and keeps the old adapter.
				selectedPosition = (orders.size() > 0) ? 0 : -1;
				JsonAdapter adapter = new JsonAdapter(activity, R.layout.adapter_order_listview, orders, columns);
				listView.setAdapter(adapter);
			} else if (setting.message != null)
				DialogHelper.showMessage(activity, R.string.warning, setting.message);
		}
	}
		
	protected class LoadListSettingsTask extends AsyncTask<String, Void, Setting> {
		@Override
		protected Setting doInBackground(String... args) {
			Setting setting = DesignLoader.fetchDesign(listViewName);
			return setting;
		}
		
		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(Setting setting) {
			// With no columns the order fetch never starts, and the list stays empty until a swipe
			// refresh fetches with the empty column list.
			columns = DesignLoader.parseColumns(activity, setting);				
			if (columns.size() > 0) loadOrders();
		}
	}
	
	protected void initListViewName() {
		listViewName = "CountingOrderListActivity-ListView";
	}

	private void bindViews() {
		startButton = (Button)findViewById(R.id.startButton);
		backButton = (Button)findViewById(R.id.backButton);
		listView = (ListView)findViewById(R.id.countingListView);
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshLayout);
	}
	
	private void setupListeners() {
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderListItem order = (OrderListItem)listView.getItemAtPosition(selectedPosition);
				if (order != null) {
					startOrderDetail(order.logicalRef, order.ficheNo, order.branch, order.sourceIndex);
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Highlights the tapped row and remembers its position for the start button.
				arg1.setSelected(true);
				selectedPosition = position;
			}
		});
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadOrders();
			}
		});
	}

	private void setupEmpty() {
	}
	
	private void loadListSettings() {
		// A new task is created on each call because an AsyncTask instance can be executed only
		// once.
		new LoadListSettingsTask().execute();
	}

	private void loadOrders() {
		// Each refresh runs a fresh task, so overlapping calls can each replace the adapter when
		// they finish.
		new FetchOrdersTask().execute();
	}

}
