/*
 * Lets the user choose a branch and a warehouse from two spinners and reports the NR value of each
 * choice. onCreateView inflates the layout, binds listeners that track the spinner positions,
 * shows one progress dialog and starts a branch loader and a warehouse loader. Both loaders post
 * the same three parameters, one to a branch endpoint and one to a warehouse endpoint. Each parses
 * the JSON rows into Flags items for its spinner, and a shared counter closes the dialog after
 * both finish. setSourceType must be called before onCreateView, because both loaders read it when
 * they build their request.
 */
package app.order.selection;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.model.Flags;
import app.model.Setting;
import app.orders.adapter.NumberedNameAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class WarehouseSelectionFragment extends TitledFragment
{
    private Context context;
    private View view;
    private Spinner branchSpinner;
    private Spinner warehouseSpinner;
    private LinearLayout branchLayout;
    private LinearLayout warehouseLayout;
    /**
     * Only compared with 2 when building requests. Any other value, including the default 0, sends
     * isSource as "true".
     */
    private int sourceType;
    private ProgressDialog progressDialog;
    /**
     * Loaders still running. It is set to 2 in onCreateView and lowered once by each loader's
     * onPostExecute.
     */
    private int pendingLoads;
    /**
     * Remembered spinner positions. The listeners reset them to 0 when nothing is selected.
     */
    private int branchPosition;
    private int warehousePosition;

    private void bindSpinnerListeners()
    {
        branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
            {
                branchPosition = index;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                branchPosition = 0;
            }
        });
        warehouseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
            {
                warehousePosition = index;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                warehousePosition = 0;
            }
        });
    }

    private void findViews()
    {
        branchLayout = (LinearLayout) view.findViewById(R.id.branchesLinearLayout);
        warehouseLayout = (LinearLayout) view.findViewById(R.id.warehousesLinearLayout);
        branchSpinner = (Spinner) view.findViewById(R.id.branchesSpinner);
        warehouseSpinner = (Spinner) view.findViewById(R.id.warehousesSpinner);
    }

    /**
     * Must be called before onCreateView, because both loaders read this value through
     * getSourceType on their worker threads.
     */
    public void setSourceType(int type)
    {
        sourceType = type;
    }

    /**
     * Returns the level field, which holds the row's NR narrowed to short, of the branch at the
     * remembered position. It returns -1 when there is no item there, for example before the
     * branch list arrives or when the list came back empty.
     */
    public int getSelectedBranchRef()
    {
        Flags item = (Flags)branchSpinner.getItemAtPosition(branchPosition);
        int selectedRef = -1;
        if (item != null)
        {
            selectedRef = item.level;
        }
        return selectedRef;
    }

    /**
     * Same as getSelectedBranchRef, applied to the warehouse spinner.
     */
    public int getSelectedWarehouseRef()
    {
        Flags item = (Flags)warehouseSpinner.getItemAtPosition(warehousePosition);
        int selectedRef = -1;
        if (item != null)
        {
            selectedRef = item.level;
        }
        return selectedRef;
    }

    public int getSourceType() {
        return sourceType;
    }

    /**
     * The counter is set before either loader executes, so a loader that finishes quickly cannot
     * decrement it before it holds 2.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.fragment_warehouse_selection, container, false);
        this.context = inflater.getContext();
        findViews();
        bindSpinnerListeners();

        branchLayout.setBackgroundResource(R.drawable.border_style);
        warehouseLayout.setBackgroundResource(R.drawable.border_style);

        // One dialog covers both loaders and is dismissed once both have finished.
        pendingLoads = 2;
        progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.please_wait), true, false);
        BranchLoader branchLoader = new BranchLoader();
        branchLoader.execute();
        WarehouseLoader warehouseLoader = new WarehouseLoader();
        warehouseLoader.execute();
        return view;
    }

    private class WarehouseLoader extends AsyncTask<String, Void, Setting>
    {
        @Override
        protected Setting doInBackground(String... params)
        {
            Setting setting = new Setting();
            try
            {
                // isSource is "false" only when sourceType is 2, and "true" for any other value
                // such as 0 or 1. lgsetref and terminalref come from shared app state at the
                // moment the task runs.
                setting = ApiClient.postWithParams("order/warehousefill", new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValuePair("isSource", Boolean.toString(getSourceType() != 2)),
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return setting;
        }

        @Override
        protected void onPostExecute(Setting resultSetting)
        {
            // Runs on the main thread, so the counter goes 2, 1, 0 without interleaving, and only
            // the loader that finishes second dismisses the dialog.
            if (--pendingLoads == 0 && progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (resultSetting.success == true)
            {
                ArrayList<Flags> listWarehouses = new ArrayList <>();
                JSONArray jsonArray = (JSONArray)resultSetting.data;
                if (jsonArray != null)
                {
                    try
                    {
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            Flags row = new Flags();
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            // NR is read as an int and narrowed to short, so values outside -32768
                            // to 32767 wrap. For example, 40000 becomes -25536.
                            row.level = (short)jObject.getInt("NR");
                            row.name = jObject.getString("NAME");
                            // The three booleans are copied into checkedFirst, checkedSecond and
                            // checkedThird in that order. A missing key throws, which ends the
                            // loop but keeps the rows already added.
                            row.checkedFirst = jObject.getBoolean("ISSOURCE");
                            row.checkedSecond = jObject.getBoolean("ISDEST");
                            row.checkedThird = jObject.getBoolean("ISDEFAULT");

                            listWarehouses.add(row);
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                // An empty or null data array still installs an empty adapter. The getters then
                // return -1.
                NumberedNameAdapter adapter = new NumberedNameAdapter(context, R.layout.adapter_selection_comboboxitem, listWarehouses);
                warehouseSpinner.setAdapter(adapter);
            }
            else
            {
                // A failed result without a message shows nothing, and the spinner keeps no
                // adapter.
                if(resultSetting.message != null)
                    DialogHelper.showMessage(context, R.string.warning, resultSetting.message);
            }
        }
    }

    /**
     * Sends the same parameters as WarehouseLoader, but to the branch endpoint, and fills the
     * branch spinner.
     */
    private class BranchLoader extends AsyncTask<String, Void, Setting>
    {
        @Override
        protected Setting doInBackground(String... params)
        {
            Setting setting = new Setting();
            try
            {
                setting = ApiClient.postWithParams("order/branchfill", new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                        new NameValuePair("isSource", Boolean.toString(getSourceType() != 2)),
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return setting;
        }

        @Override
        protected void onPostExecute(Setting resultSetting)
        {
            // Shares pendingLoads with WarehouseLoader, so the dialog closes whichever of the two
            // finishes last.
            if (--pendingLoads == 0 && progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (resultSetting.success == true)
            {
                ArrayList<Flags> listBranches = new ArrayList <>();
                JSONArray jsonArray = (JSONArray)resultSetting.data;
                if (jsonArray != null)
                {
                    try
                    {
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            Flags row = new Flags();
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            // Parsing matches WarehouseLoader, including the narrowing of NR to
                            // short and keeping the rows read before a JSON error.
                            row.level = (short)jObject.getInt("NR");
                            row.name = jObject.getString("NAME");
                            row.checkedFirst = jObject.getBoolean("ISSOURCE");
                            row.checkedSecond = jObject.getBoolean("ISDEST");
                            row.checkedThird = jObject.getBoolean("ISDEFAULT");

                            listBranches.add(row);
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                NumberedNameAdapter adapter = new NumberedNameAdapter(context, R.layout.adapter_selection_comboboxitem, listBranches);
                branchSpinner.setAdapter(adapter);
            }
            else
            {
                if(resultSetting.message != null)
                    DialogHelper.showMessage(context, R.string.warning, resultSetting.message);

            }
        }
    }
}
