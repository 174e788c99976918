/*
 * Shows two spinners of locations, source and target, and reports the id of the row chosen in
 * each. onCreateView inflates the layout, binds listeners that copy each spinner's position into a
 * field, opens one progress dialog and starts two background loaders. Each loader posts the branch
 * and source index to the server, turns the returned JSON rows into Lot items and sets them as its
 * spinner's adapter. A shared counter lets whichever loader finishes second close the dialog.
 * setBranchAndSourceIndex must run before onCreateView, and the getters work only after the
 * loaders have filled the spinners.
 */
package app.order.selection;

import android.annotation.SuppressLint;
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

import app.model.Lot;
import app.model.Setting;
import app.orders.adapter.NameAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class SourceTargetLocationFragment extends TitledFragment
{
    private Context context;
    private View view;
    private Spinner sourceSpinner;
    private Spinner targetSpinner;
    private LinearLayout sourceLayout;
    private LinearLayout targetLayout;
    private ProgressDialog progressDialog;
    /**
     * Number of loaders still running. It is set to 2 before either loader starts and is lowered
     * in each onPostExecute, so the dialog closes only when it reaches 0.
     */
    private int pendingLoaders;
    /**
     * Spinner positions kept current by the listeners. They fall back to 0 when nothing is
     * selected, so the getters then read the first row.
     */
    private int sourceSelection;
    private int targetSelection;
    /**
     * Sent as request parameters by both loaders. They stay 0 unless setBranchAndSourceIndex is
     * called before onCreateView starts the loaders.
     */
    private int branch = 0;
    private int sourceIndex = 0;

    /**
     * Mirrors each spinner's selection into a field, so the getters read the remembered position
     * instead of asking the spinner.
     */
    private void bindSpinnerListeners()
    {
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
            {
                sourceSelection = index;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                sourceSelection = 0;
            }
        });

        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
            {
                targetSelection = index;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                targetSelection = 0;
            }
        });
    }

    private void findViews()
    {
        sourceLayout = (LinearLayout) view.findViewById(R.id.sourceLocationsLinearLayout);
        targetLayout = (LinearLayout) view.findViewById(R.id.targetLocationsLinearLayout);
        sourceSpinner = (Spinner) view.findViewById(R.id.sourceLocationsSpinner);
        targetSpinner = (Spinner) view.findViewById(R.id.targetLocationsSpinner);
    }

    /**
     * Call this before the fragment's view is created, because the loaders read both fields on
     * their worker threads as soon as onCreateView executes them.
     */
    public void setBranchAndSourceIndex(int branchRef, int sourceindex)
    {
        branch = branchRef;
        sourceIndex = sourceindex;
    }

    /**
     * Looks up the Lot at the remembered source position and returns its id, which is the
     * LOGICALREF value parsed by the source loader. It relies on that loader having already set an
     * adapter.
     */
    public int getSourceLocationRef()
    {
        Lot location = (Lot) sourceSpinner.getItemAtPosition(sourceSelection);
        return location.id;
    }

    /**
     * Same lookup as getSourceLocationRef, but on the target spinner and its remembered position.
     */
    public int getTargetLocationRef()
    {
        Lot location = (Lot) targetSpinner.getItemAtPosition(targetSelection);
        return location.id;
    }

    /**
     * Views must be found before listeners are bound. The counter must be set before either loader
     * is executed, since a loader that finishes early decrements it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.fragment_source_and_target_location_selection, container, false);
        this.context = inflater.getContext();
        findViews();
        bindSpinnerListeners();

        sourceLayout.setBackgroundResource(R.drawable.border_style);
        targetLayout.setBackgroundResource(R.drawable.border_style);

        // Indeterminate and not cancelable. It is shared by both loaders, and whichever finishes
        // last dismisses it.
        pendingLoaders = 2;
        progressDialog = ProgressDialog.show(context, this.context.getResources().getString(R.string.loading), context.getResources().getString(R.string.please_wait), true, false);

        SourceLocationLoader sourceLoader = new SourceLocationLoader();
        // The two tasks run independently, so either may finish first. The shared counter, not the
        // start order, decides when the dialog closes.
        sourceLoader.execute();

        TargetLocationLoader targetLoader = new TargetLocationLoader();
        targetLoader.execute();

        return view;
    }

    //Load Source Locations
    private class SourceLocationLoader extends AsyncTask<Integer, Void, Setting>
    {
        /**
         * Runs off the main thread and posts branch and sourceindex as decimal strings, so branch
         * 5 and index 1 are sent as "5" and "1". Any exception is printed, and the freshly built
         * Setting is returned, so onPostExecute always receives a non-null object.
         */
        @Override
        protected Setting doInBackground(Integer... params)
        {
            Setting setting = new Setting();
            try
            {
                setting = ApiClient.postWithParams("order/locationfill", new NameValuePair[]{
                        new NameValuePair("branch", Integer.toString(branch)),
                        new NameValuePair("sourceindex", Integer.toString(sourceIndex)),
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return setting;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting resultSetting)
        {
            // onPostExecute runs on the main thread, so the two decrements never interleave. The
            // counter goes from 2 to 1 to 0, and only the second call dismisses the dialog.
            if (--pendingLoaders == 0 && progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (resultSetting.success == true)
            {
                ArrayList<Lot> spinnerArray = new ArrayList<Lot>();
                // When data is null the loop is skipped, and the spinner still gets a new, empty
                // adapter.
                JSONArray jsonArray = (JSONArray)resultSetting.data;
                if (jsonArray != null)
                {
                    try
                    {
                        // A JSONException stops the loop, but the rows parsed so far stay in the
                        // list. With three rows where the second lacks CODE, the spinner shows
                        // only the first.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            Lot row = new Lot();
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            row.id = jObject.getInt("LOGICALREF");
                            row.number = jObject.getString("CODE");

                            spinnerArray.add(row);
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                NameAdapter adapter = new NameAdapter(context, R.layout.adapter_selection_comboboxitem, spinnerArray);
                sourceSpinner.setAdapter(adapter);
            }
            else
            {
                // A failed result without a message shows nothing, and the spinner is left without
                // an adapter.
                if(resultSetting.message != null)
                    DialogHelper.showMessage(context, R.string.warning, resultSetting.message);
            }
        }
    }

    //Load Target Locations
    private class TargetLocationLoader extends AsyncTask<Integer, Void, Setting>
    {
        /**
         * Posts to the same endpoint with the same parameters as the source loader. The only
         * difference is the spinner it fills.
         */
        @Override
        protected Setting doInBackground(Integer... params)
        {
            Setting setting = new Setting();
            try
            {
                setting = ApiClient.postWithParams("order/locationfill", new NameValuePair[]{
                        new NameValuePair("branch", Integer.toString(branch)),
                        new NameValuePair("sourceindex", Integer.toString(sourceIndex)),
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return setting;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting resultSetting)
        {
            // Shares the counter with the source loader, so whichever of the two finishes second
            // closes the dialog.
            if (--pendingLoaders == 0 && progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if (resultSetting.success == true)
            {
                ArrayList<Lot> spinnerArray = new ArrayList<Lot>();
                JSONArray jsonArray = (JSONArray)resultSetting.data;
                if (jsonArray != null)
                {
                    try
                    {
                        // Parsing is the same as in the source loader: ids come from LOGICALREF,
                        // labels from CODE, and rows read before a JSON error are kept.
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            Lot row = new Lot();
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            row.id = jObject.getInt("LOGICALREF");
                            row.number = jObject.getString("CODE");

                            spinnerArray.add(row);
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                NameAdapter adapter = new NameAdapter(context, R.layout.adapter_selection_comboboxitem, spinnerArray);
                targetSpinner.setAdapter(adapter);
            }
            else
            {
                if(resultSetting.message != null)
                    DialogHelper.showMessage(context, R.string.warning, resultSetting.message);

            }
        }
    }
}
