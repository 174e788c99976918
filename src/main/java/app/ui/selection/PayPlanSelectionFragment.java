/*
 * Loads the pay plans for the session's lgSetRef as soon as its view is created and shows them in
 * a searchable dropdown, with a blank first entry meaning no selection. onCreateView shows a
 * blocking progress dialog and starts PayPlanFillTask. The task's result is applied only if the
 * same view is still attached, and it pre-selects the plan whose ref was given through
 * setSelectedPayPlanRef. getSelectedPayPlanRef reads the binder's current item, so it returns 0
 * both before loading and for the blank entry.
 */
package app.ui.selection;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.orders.model.ConfigEntry;
import app.model.Ticket;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.AutoCompleteBinder;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.SpinnerAutoCompleteTextView;
import tr.com.zentanex.pronicdeysdroid.R;

public class PayPlanSelectionFragment extends BaseSelectionFragment {
    private View rootView;
    private Context context;
    private ProgressDialog progressDialog;

    private LinearLayout payPlansLayout;
    private SpinnerAutoCompleteTextView payPlansSpinner;
    private AutoCompleteBinder<Ticket> payPlanAdapter;
    /**
     * Ref to pre-select. It is read when the load result arrives, so it must be set before then,
     * and it does not report the user's later choice.
     */
    private int selectedPayPlanRef;

    private void setupSpinner() {
        payPlanAdapter = new AutoCompleteBinder<>(
                payPlansSpinner,
                payPlansLayout,
                payPlan -> {
                    // The placeholder with logicalRef 0 shows the localized select text instead of
                    // its empty code and definition.
                    if (payPlan.number == 0)
                        return context.getString(R.string.select);
                    else
                        return String.format("%1s | %2s", payPlan.title, payPlan.note);
                });
    }

    private void findViews() {
        payPlansLayout = rootView.findViewById(R.id.payPlansLinearLayout);
        payPlansSpinner = rootView.findViewById(R.id.payPlansSpinner);
    }

    public void setSelectedPayPlanRef(int payPlanRef) {
        this.selectedPayPlanRef = payPlanRef;
    }

    public int getSelectedPayPlanRef() {
        // payPlanAdapter stays null until onCreateView runs, so an earlier call yields 0 instead
        // of failing.
        Ticket selectedPayPlan = payPlanAdapter == null ? null : payPlanAdapter.getSelected();

        if (selectedPayPlan == null)
            return 0;
        else
            return selectedPayPlan.number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_payplan_selection, container, false);
        context = inflater.getContext();

        findViews();
        setupSpinner();

        // Dropdown(Spinner) çerçevesini ayarlayin.
        payPlansLayout.setBackgroundResource(R.drawable.border_style);

        // Indeterminate and not cancelable; it stays up until the task's onPostExecute or
        // onDestroyView closes it.
        progressDialog = ProgressDialog.show(
                context,
                context.getResources().getString(R.string.loading),
                context.getResources().getString(R.string.please_wait),
                true,
                false);

        PayPlanSelectionFragment.PayPlanFillTask task = new PayPlanSelectionFragment.PayPlanFillTask();
        task.execute();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closes any open dropdown popup before the view goes away.
        payPlansSpinner.dismissDropDown();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // With rootView cleared, a running PayPlanFillTask sees a different view and drops its
        // result.
        rootView = null;

        super.onDestroyView();
    }

    // Sonuç, görünüm yok edilmiş veya yenilenmişse uygulanmaz.
    private class PayPlanFillTask extends AsyncTask<String, Void, ConfigEntry> {
        /**
         * Captured when onCreateView constructs the task, after rootView is assigned;
         * onPostExecute compares it with rootView to detect a destroyed or recreated view.
         */
        private final View requestedView = rootView;

        @Override
        protected ConfigEntry doInBackground(String... strings) {
            ConfigEntry result = new ConfigEntry();

            try {
                result = ApiClient.postForm("order/payplanfill",
                        new NameValue[]{ new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)) });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ConfigEntry result) {
            // An early return leaves the dialog alone, because either onDestroyView has already
            // closed it or a newer onCreateView owns a new one that its own task will close.
            if (!isAdded() || rootView != requestedView)
                return;

            if (progressDialog != null)
                progressDialog.dismiss();

            if (result.success) {
                ArrayList<Ticket> payPlans = new ArrayList<>();

                // Seçim yapılmadığını gösteren boş kayıt.
                Ticket newPayPlan = new Ticket();
                // getSelectedPayPlanRef returns logicalRef 0 for this entry, the same as for no
                // selection at all.
                newPayPlan.number = 0;
                newPayPlan.title = "";
                newPayPlan.note = "";

                payPlans.add(newPayPlan);

                JSONArray resultArray = (JSONArray) result.data;
                // Stays 0, the placeholder, when no plan matches selectedPayPlanRef.
                int selectedItemPosition = 0;

                if (resultArray != null) {
                    try {
                        for (int i = 0; i < resultArray.length(); i++) {
                            newPayPlan = new Ticket();

                            JSONObject obj = resultArray.getJSONObject(i);
                            newPayPlan.number = obj.getInt("LOGICALREF");
                            newPayPlan.title = obj.getString("CODE");
                            newPayPlan.note = obj.getString("DEFINITION_");

                            payPlans.add(newPayPlan);

                            // Adding 1 accounts for the placeholder at index 0; for example, a
                            // match at i = 2 selects position 3. If several plans share the ref,
                            // the last one wins.
                            if (selectedPayPlanRef == newPayPlan.number)
                                selectedItemPosition = i + 1;
                        }
                    } catch (JSONException ex) {
                        // Plans parsed before a malformed row are kept and still shown.
                        ex.printStackTrace();
                    }
                }

                payPlanAdapter.setItems(payPlans, selectedItemPosition);
            } else if (result.message != null)
                DialogHelper.showMessage(context, R.string.warning, result.message);
        }
    }
}
