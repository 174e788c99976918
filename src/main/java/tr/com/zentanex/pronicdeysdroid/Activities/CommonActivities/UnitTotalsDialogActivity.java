/*
 * Lists per-unit totals for one stock fiche and lets the user pull the list to reload it. Intent
 * extras give the module and fiche references and the fiche number. They may also give the
 * endpoint name and title, which fall back to unittotals and the unit_totals string. onCreate
 * shows a blocking progress dialog and calls loadTotals. LoadTotalsTask requests
 * order/<functionName> with lgsetref, moduleref and stficheref, turns each NAME and AMOUNT pair
 * into a WeightRecord, and hands the list to UnitAmountAdapter. Tapping a row records its
 * position.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.UnitAmountAdapter;
import app.orders.model.ConfigEntry;
import app.orders.model.WeightRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.R;

public class UnitTotalsDialogActivity extends AppCompatActivity
{
    private Activity activity;
    private ProgressDialog loadingDialog;
    private ListView totalsListView;
    private SwipeRefreshLayout refreshLayout;
    private Button backButton;
    /**
     * Position of the tapped row. Each successful load resets it to 0, or to -1 when no rows came
     * back.
     */
    private int selectedIndex;
    /**
     * Last path segment of the request URL, so a caller can reuse this screen for another order
     * endpoint.
     */
    private String functionName;
    private int moduleRef;
    private int stFicheRef;
    private String ficheNo;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_totals_dialog);
        activity = this;
        readIntentExtras();
        findViews();
        setListeners();

        // A title "A" with fiche number "B" gives "A - B". trim strips only surrounding
        // whitespace.
        setTitle(String.format("%1$s - %2$s",title,ficheNo).trim());
        // Shown only for the first load; swipe reloads rely on the refresh layout's own spinner.
        loadingDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        loadTotals();
    }

    private class LoadTotalsTask extends AsyncTask<Integer, Void, ConfigEntry>
    {
        @Override
        protected ConfigEntry doInBackground(Integer... params)
        {
            ConfigEntry resultEntry = new ConfigEntry();
            NameValue[] queryParams;
            try
            {
                queryParams = new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("moduleref", Integer.toString(moduleRef)),
                        new NameValue("stficheref", Integer.toString(stFicheRef))
                };
                // With the default functionName this requests order/unittotals.
                resultEntry = ApiClient.postForm(String.format("order/%1$s",functionName), queryParams);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                resultEntry.message = ex.toString();
            }
            return resultEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry resultEntry)
        {
            if (loadingDialog != null)
            {
                loadingDialog.dismiss();
            }
            // Stops the pull-to-refresh spinner started by a swipe.
            refreshLayout.setRefreshing(false);
            if (resultEntry.success)
            {
                ArrayList<WeightRecord> weightRecords = new ArrayList<>();
                WeightRecord weightRecord;
                JSONArray dataList = (JSONArray)resultEntry.data;
                if (dataList != null)
                {

                    JSONObject item;
                    try
                    {
                        for (int i = 0; i < dataList.length(); i++)
                        {
                            weightRecord = new WeightRecord();
                            item = dataList.getJSONObject(i);
                            // Null or missing fields are skipped, so that record keeps
                            // WeightRecord's default name or amount.
                            if (item.isNull("NAME") == false)
                            {
                                weightRecord.name = item.getString("NAME");
                            }
                            if (item.isNull("AMOUNT") == false)
                            {
                                weightRecord.amount = item.getDouble("AMOUNT");
                            }
                            weightRecords.add(weightRecord);
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                // Points at the first row when there is one, and at -1 to mean no selection.
                selectedIndex = weightRecords.size() > 0 ? 0 : -1;
                UnitAmountAdapter adapter = new UnitAmountAdapter(activity, R.layout.adapter_unit_totals, weightRecords);
                totalsListView.setAdapter(adapter);
            }
            else if (resultEntry.message != null)
            {
                // On failure the previous adapter, if any, stays in place; a message appears only
                // when error text exists.
                DialogHelper.showMessage(activity, R.string.warning, resultEntry.message);
            }
        }
    }

    private void setListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        totalsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Marks the row view selected so it can show its selected state.
                v.setSelected(true);
                selectedIndex = position;
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Every swipe starts a new LoadTotalsTask; the list is replaced when it completes.
                loadTotals();
            }
        });
    }

    private void findViews()
    {
        backButton = (Button) findViewById(R.id.backButton);
        totalsListView = (ListView) findViewById(R.id.unitTotalListView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    }

    private void readIntentExtras()
    {
        Intent intent = getIntent();
        // Extra keys are case sensitive and capitalised here, so callers must use exactly these
        // spellings.
        moduleRef = intent.getIntExtra("Moduleref", 0);
        stFicheRef = intent.getIntExtra("Stficheref", 0);
        ficheNo = intent.getStringExtra("Ficheno");
        functionName = intent.getStringExtra("FunctionName");
        title = intent.getStringExtra("Title");
        // These fallbacks keep the request path and the title from being built from a missing
        // extra.
        if (functionName == null)
        {
            functionName = "unittotals";
        }
        if (title == null)
        {
            title = getString(R.string.unit_totals);
        }
    }

    private void loadTotals()
    {
        new LoadTotalsTask().execute();
    }
}
