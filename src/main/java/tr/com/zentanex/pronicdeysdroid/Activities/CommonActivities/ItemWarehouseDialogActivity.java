/*
 * Shows per-warehouse stock amounts for one item variant in a read-only list. onCreate looks up
 * the views, reads "itemref" and "variantref" (0 when absent), shows a blocking progress dialog
 * and runs LoadWarehouseTask. That task posts both values with AppSettings.lgSetRef to
 * "order/itemWarehouseInfo". onPostExecute maps each JSON row to a Stock and shows the rows
 * through AmountAdapter. Pull-to-refresh repeats the same request, and the back button only
 * finishes.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.orders.adapter.AmountAdapter;
import app.model.Setting;
import app.model.Stock;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemWarehouseDialogActivity extends AppCompatActivity {

    private Activity activity;
    private Button backButton;
    private ListView resultListView;

    private SwipeRefreshLayout refreshLayout;

    /**
     * These are boxed, but they are filled from int extras with a default, so they are not null
     * once readIntent has run. Integer.toString unboxes them for the request.
     */
    private Integer itemRef;
    private Integer variantRef;

    private ProgressDialog progressDialog;

    private void readIntent() {

        Intent intent = getIntent();
        // The extra keys are lower case here, while ItemSelectionWithBarcodeDialogActivity returns
        // "Itemref" and "Variantref". A caller passing that result on must use these keys.
        itemRef = intent.getIntExtra("itemref", 0);
        variantRef = intent.getIntExtra("variantref", 0);
    }

    protected void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    protected void findViews() {

        backButton = (Button) findViewById(R.id.backButton);
        resultListView = (ListView) findViewById(R.id.resultListView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    }

    protected void loadData() {

        new LoadWarehouseTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common_list);

        activity = this;

        findViews();
        // Both lookups must run before setListeners and loadData, which use the views and the two
        // ids.
        readIntent();

        setListeners();

        activity.setTitle(R.string.warehouse_amounts);

        progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                activity.getResources().getString(R.string.please_wait), true, false);

        loadData();
    }

    protected class LoadWarehouseTask extends AsyncTask<Integer, Void, Setting> {

        @Override
        protected Setting doInBackground(Integer... voids) {

            Setting result = new Setting();
            try {

                String url = String.format("order/itemWarehouseInfo");

                result = ApiClient.postWithParams(url, new NameValuePair[]{

                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("itemref", Integer.toString(itemRef)),
                        new NameValuePair("variantref", Integer.toString(variantRef)),

                });

            } catch (Exception e) {
                e.printStackTrace();
                result.message = e.toString();
            }
            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {

            // The same dialog object from onCreate is used on every reply. Only the first load
            // shows it; refreshes rely on the swipe spinner instead.
            if (progressDialog != null)
                progressDialog.dismiss();

            refreshLayout.setRefreshing(false);

            if (result.success) {

                ArrayList<Stock> stocks = new ArrayList<>();

                if (result.data != null) {

                    JSONArray jsonArray = (JSONArray) result.data;

                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {

                            Stock stock = new Stock();

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Fields are read only when SOURCEINDEX is present, but the Stock is
                            // added either way. A row without SOURCEINDEX appears as a Stock with
                            // default field values.
                            if (!jsonObject.isNull("SOURCEINDEX")) {

                                stock.id = jsonObject.getInt("SOURCEINDEX");

                                if (!jsonObject.isNull("NAME"))
                                    stock.location = jsonObject.getString("NAME");

                                if (!jsonObject.isNull("PAMOUNT"))
                                    stock.onHand = jsonObject.getDouble("PAMOUNT");

                                if (!jsonObject.isNull("LAMOUNT"))
                                    stock.reserved = jsonObject.getDouble("LAMOUNT");

                                // UNITCODE is stored in note, and PAMOUNT and LAMOUNT in onHand
                                // and reserved. AmountAdapter decides how these are displayed.
                                if (!jsonObject.isNull("UNITCODE"))
                                    stock.note = jsonObject.getString("UNITCODE");

                            }

                            stocks.add(stock);
                        }

                    } catch (JSONException e) {
                        // A parse error ends the loop, and the stocks read before it are still
                        // shown.
                        e.printStackTrace();
                    }
                }

                AmountAdapter adapter = new AmountAdapter(activity, R.layout.adapter_item_warehouse_info, stocks);
                resultListView.setAdapter(adapter);

                refreshLayout.setRefreshing(false);


            } else if (result.message != null) {

                // This covers both a server failure and the exception text set in doInBackground.
                DialogHelper.showMessage(activity, R.string.warning, result.message);
            }
        }
    }
}
