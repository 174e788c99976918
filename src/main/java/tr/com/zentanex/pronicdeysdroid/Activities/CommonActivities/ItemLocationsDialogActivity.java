/*
 * Lists the locations of one item within a counting document. stficheref and itemref are read from
 * the intent. A background task sends them, with the session's lgsetRef, to
 * countingorder/itemlocationsinfo, and onPostExecute maps the JSON array into ItemLocationInfo
 * rows shown through an ItemLocationsAdapter. Swiping down repeats the request. The blocking
 * progress dialog is shown once, in onCreate, before the first load.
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

import app.orders.adapter.LocationAdapter;
import app.orders.model.ConfigEntry;
import app.model.Sku;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemLocationsDialogActivity extends AppCompatActivity {

    private Activity activity;
    private Button backButton;
    private ListView listView;
    /**
     * Both refs come from getIntExtra with default 0, so they hold 0 rather than null when an
     * extra is absent.
     */
    private Integer stficheRef;
    private Integer itemRef;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;

    private void readIntent() {
        Intent intent = getIntent();
        this.stficheRef = intent.getIntExtra("stficheref", 0);
        this.itemRef = intent.getIntExtra("itemref", 0);
    }

    protected void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each refresh starts a new task; the task that finishes last decides the list
                // contents.
                loadLocations();
            }
        });
    }

    protected void findViews() {
        backButton = findViewById(R.id.backButton);
        listView = findViewById(R.id.resultListView);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    protected void loadLocations() {
        new ItemLocationsTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);

        activity = this;

        // The views and refs must be set before loadLocations runs, because the task reads both.
        findViews();
        readIntent();
        setListeners();

        activity.setTitle(R.string.item_locations);
        // Not cancelable, so the screen stays blocked until the first result arrives.
        progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        loadLocations();
    }

    protected class ItemLocationsTask extends AsyncTask<Integer, Void, ConfigEntry> {
        @Override
        protected ConfigEntry doInBackground(Integer... params) {
            // If postForm throws, this entry is returned with the exception's text as its message.
            ConfigEntry configEntry = new ConfigEntry();
            try {
                configEntry = ApiClient.postForm(
                        "countingorder/itemlocationsinfo",
                        new NameValue[]{
                                new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                new NameValue("stficheref", Integer.toString(ItemLocationsDialogActivity.this.stficheRef)),
                                new NameValue("itemref", Integer.toString(ItemLocationsDialogActivity.this.itemRef))
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
                configEntry.message = e.toString();
            }
            return configEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry configEntry) {
            // Closed before the result is checked so it never stays up; it is already gone on
            // refresh runs.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (configEntry.success) {
                ArrayList<Sku> itemLocationsList = new ArrayList<>();

                // Null data on success shows an empty list rather than an alert.
                if (configEntry.data != null) {
                    JSONArray jsonArray = (JSONArray) configEntry.data;
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Sku itemLocationInfo = new Sku();
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            // Entries lacking LOCATIONREF are still added as rows with default
                            // fields.
                            if (!jObject.isNull("LOCATIONREF")) {
                                // Read only to validate the entry; the value itself is not kept
                                jObject.getInt("LOCATIONREF");

                                // LOCATIONCODE, ITEMCODE and ITEMNAME are each optional; a JSON
                                // null leaves that field at its default.
                                if (!jObject.isNull("LOCATIONCODE")) {
                                    itemLocationInfo.code = jObject.getString("LOCATIONCODE");
                                }
                                if (!jObject.isNull("ITEMCODE")) {
                                    itemLocationInfo.name = jObject.getString("ITEMCODE");
                                }
                                if (!jObject.isNull("ITEMNAME")) {
                                    itemLocationInfo.group = jObject.getString("ITEMNAME");
                                }
                            }
                            itemLocationsList.add(itemLocationInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                LocationAdapter itemLocationsAdapter = new LocationAdapter(activity, R.layout.adapter_item_locations_info, itemLocationsList);
                listView.setAdapter(itemLocationsAdapter);
                // The swipe indicator is cleared here once the new adapter is set.
                refreshLayout.setRefreshing(false);
            } else {
                refreshLayout.setRefreshing(false);
                // A failure without a message produces no alert; only the progress dialog and the
                // swipe indicator stop.
                if (configEntry.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, configEntry.message);
                }
            }
        }
    }
}
