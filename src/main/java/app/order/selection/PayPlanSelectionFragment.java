/*
 * Loads the available pay plans as soon as its view is created and offers them in a spinner headed
 * by a blank entry. A non-cancelable progress dialog covers the screen until the background task's
 * onPostExecute dismisses it. A caller can set selectedPayPlanRef beforehand; when the reply
 * arrives, the entry with that LOGICALREF is preselected, otherwise the blank one. The spinner
 * listener keeps selectedIndex in step with the user, and getSelectedPayPlanId reads the Ticket at
 * that index.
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

import app.model.Setting;
import app.model.Ticket;
import app.orders.adapter.OptionAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;

public class PayPlanSelectionFragment extends TitledFragment {

    private View rootView;
    private Context context;

    private LinearLayout payPlanLayout;
    private Spinner payPlanSpinner;

    private ProgressDialog progressDialog;

    /**
     * Spinner position, counting the blank entry at 0.
     */
    private int selectedIndex;
    /**
     * Read only in onPostExecute, so it must be set before the load finishes to have any effect.
     */
    private int selectedPayPlanRef;

    private void setListeners() {
        payPlanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedIndex = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Falls back to the blank entry.
                selectedIndex = 0;
            }
        });
    }

    private void findViews() {

        payPlanLayout = rootView.findViewById(R.id.payPlansLinearLayout);
        payPlanSpinner = rootView.findViewById(R.id.payPlansSpinner);
    }

    public void setSelectedPayPlanRef(int selectedPayPlanRef) {
        this.selectedPayPlanRef = selectedPayPlanRef;
    }

    public int getSelectedPayPlanId() {
        // Gives -1 while the spinner has no adapter (load not finished or failed), 0 for the blank
        // entry, and otherwise the plan's LOGICALREF.
        Ticket payPlan = (Ticket) payPlanSpinner.getItemAtPosition(selectedIndex);
        return payPlan == null ? -1 : payPlan.number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_payplan_selection, container, false);
        context = inflater.getContext();

        findViews();
        setListeners();

        payPlanLayout.setBackgroundResource(R.drawable.border_style);

        // Indeterminate and not cancelable, so the user cannot close it; only onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.please_wait), true, false);
        // The load starts on every view creation, with no filter from the user.
        new PayPlanLoadTask().execute();

        return rootView;
    }

    private class PayPlanLoadTask extends AsyncTask<String, Void, Setting> {

        @Override
        protected Setting doInBackground(String... strings) {
            // If the post throws, this fresh Setting reaches onPostExecute instead.
            Setting result = new Setting();
            try {
                NameValuePair[] nameValuePairs = new NameValuePair[]{
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef))
                };
                result = ApiClient.postWithParams("order/payplanfill", nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Setting setting) {
            if (progressDialog != null) progressDialog.dismiss();
            if (setting.success) {
                // Reset so the blank entry is chosen unless a row matches selectedPayPlanRef.
                selectedIndex = 0;
                ArrayList<Ticket> payPlans = new ArrayList<Ticket>();

                // Empty first entry stands for no pay plan
                Ticket payPlan0 = new Ticket();
                payPlan0.number = 0;
                payPlan0.title = "";
                payPlan0.note = "";
                payPlans.add(payPlan0);

                JSONArray jsonArray = (JSONArray) setting.data;
                if (jsonArray != null) {
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Ticket ticket = new Ticket();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // With selectedPayPlanRef 42 on the third row (i = 2), selectedIndex
                            // becomes 3 in the spinner.
                            ticket.number = jsonObject.getInt("LOGICALREF");
                            ticket.title = jsonObject.getString("CODE");
                            ticket.note = jsonObject.getString("DEFINITION_");
                            payPlans.add(ticket);

                            // Offset by one for the empty first entry
                            if (selectedPayPlanRef == ticket.number) selectedIndex = i + 1;
                        }
                    } catch (JSONException e) {
                        // A bad row stops parsing; earlier rows and any match already found are
                        // kept.
                        e.printStackTrace();
                    }
                }
                OptionAdapter payplanAdapter = new OptionAdapter(context, R.layout.adapter_selection_comboboxitem, payPlans);
                // The adapter is set even if only the blank entry exists.
                payPlanSpinner.setAdapter(payplanAdapter);
                // selectedIndex already holds this position, so the getter is correct even before
                // the listener reports it.
                payPlanSpinner.setSelection(selectedIndex);
            } else {
                // On failure no adapter is set, so getSelectedPayPlanId keeps returning -1.
                if (setting.message != null)
                    DialogHelper.showMessage(context, R.string.warning, setting.message);
            }
        }
    }

}
