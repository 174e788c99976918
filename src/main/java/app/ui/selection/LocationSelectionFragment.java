/*
 * Lets the user choose a source location and a target location from two searchable dropdowns.
 * onCreateView shows one blocking progress dialog and starts two tasks, each posting the same
 * branch and sourceindex values to the locationfill endpoint. Each task fills its own binder with
 * the returned codes and selects the first one. Each task records the view and parameters when it
 * is constructed and drops its result if any of them changed, so setBranchAndSourceIndex must be
 * called before the view is created to affect the request. The getters return the logicalRef of
 * each binder's current item, or 0 before the binders exist.
 */
package app.ui.selection;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.orders.model.ConfigEntry;
import app.model.Lot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AutoCompleteBinder;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.SpinnerAutoCompleteTextView;
import tr.com.zentanex.pronicdeysdroid.R;

public class LocationSelectionFragment extends BaseSelectionFragment {
    private View rootView;
    private Context context;
    private ProgressDialog progressDialog;
    private int pendingTasks;

    private LinearLayout sourceLocationsLayout;
    private LinearLayout targetLocationsLayout;
    private SpinnerAutoCompleteTextView sourceLocationsSpinner;
    private SpinnerAutoCompleteTextView targetLocationsSpinner;
    private AutoCompleteBinder<Lot> sourceSpinnerBinder;
    private AutoCompleteBinder<Lot> targetSpinnerBinder;
    /**
     * Both default to 0 and are sent unchanged if setBranchAndSourceIndex was never called.
     */
    private int branchRef = 0;
    private int sourceIndex = 0;

    private void setupSpinners() {
        sourceSpinnerBinder = new AutoCompleteBinder<>(
                sourceLocationsSpinner,
                sourceLocationsLayout,
                location -> (location.name == null) ? "" : location.name );

        targetSpinnerBinder = new AutoCompleteBinder<>(
                targetLocationsSpinner,
                targetLocationsLayout,
                location -> (location.name == null) ? "" : location.name );
    }

    private void findViews() {
        sourceLocationsLayout = rootView.findViewById(R.id.sourceLocationsLinearLayout);
        targetLocationsLayout = rootView.findViewById(R.id.targetLocationsLinearLayout);
        sourceLocationsSpinner = rootView.findViewById(R.id.sourceLocationsSpinner);
        targetLocationsSpinner = rootView.findViewById(R.id.targetLocationsSpinner);
    }

    /**
     * Affects only tasks constructed afterwards. A task already running compares these values with
     * its own copies and discards its result if they differ, and nothing here starts a new load.
     */
    public void setBranchAndSourceIndex(int branchRef, int sourceIndex) {
        this.branchRef = branchRef;
        this.sourceIndex = sourceIndex;
    }

    public int getSourceLocationRef() {
        // The binder is created in onCreateView, so before that this returns 0.
        Lot selectedLocation = sourceSpinnerBinder == null ? null : sourceSpinnerBinder.getSelected();

        if (selectedLocation == null)
            return 0;
        else
            return selectedLocation.id;
    }

    public int getTargetLocationRef() {
        Lot selectedLocation = targetSpinnerBinder == null ? null : targetSpinnerBinder.getSelected();

        if (selectedLocation == null)
            return 0;
        else
            return selectedLocation.id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_source_and_target_location_selection, container, false);
        context = inflater.getContext();

        findViews();
        setupSpinners();

        // Dropdown(Spinner) çerçevesini ayarlayin.
        sourceLocationsLayout.setBackgroundResource(R.drawable.border_style);
        targetLocationsLayout.setBackgroundResource(R.drawable.border_style);

        // One dialog serves both tasks, and the last result to arrive closes it.
        pendingTasks = 2;
        progressDialog = ProgressDialog.show(
                context,
                context.getResources().getString(R.string.loading),
                context.getResources().getString(R.string.please_wait),
                true,
                false);

        SourceLocationFillTask sourceTask = new SourceLocationFillTask();
        // Each task writes only its own binder, so the order in which they complete does not
        // matter.
        sourceTask.execute();

        TargetLocationFillTask targetTask = new TargetLocationFillTask();
        targetTask.execute();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closes both dropdown popups before the view is torn down.
        sourceLocationsSpinner.dismissDropDown();
        targetLocationsSpinner.dismissDropDown();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // With rootView set to null, both pending tasks fail their requestedView check and drop
        // their results.
        rootView = null;

        super.onDestroyView();
    }

    // Sonuç, görünüm veya parametreler değişmişse uygulanmaz.
    private class SourceLocationFillTask extends AsyncTask<Integer, Void, ConfigEntry> {
        /**
         * These initializers run on the UI thread when onCreateView constructs the task, capturing
         * the view the result belongs to.
         */
        private final View requestedView = rootView;
        /**
         * The fragment's values are copied, so doInBackground sends the values from construction
         * time and onPostExecute can tell whether they changed since. For example, a task built
         * with branchRef 5 discards its result if the fragment now holds 6.
         */
        private final int branchRef = LocationSelectionFragment.this.branchRef;
        private final int sourceIndex = LocationSelectionFragment.this.sourceIndex;

        @Override
        protected ConfigEntry doInBackground(Integer... ints) {
            ConfigEntry result = new ConfigEntry();

            try {
                result = ApiClient.postForm("order/locationfill",
                        new NameValue[]{
                                new NameValue("branch", Integer.toString(branchRef)),
                                new NameValue("sourceindex", Integer.toString(sourceIndex))
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            // A result for a destroyed or recreated view is discarded before it touches any UI,
            // including the dialog; a result for changed parameters only closes the dialog.
            if (!isAdded() || rootView != requestedView)
                return;

            if (--pendingTasks == 0 && progressDialog != null)
                progressDialog.dismiss();

            if (LocationSelectionFragment.this.branchRef != branchRef
                    || LocationSelectionFragment.this.sourceIndex != sourceIndex)
                return;

            if (result.success) {
                ArrayList<Lot> locations = new ArrayList<>();

                Lot newLocation;

                JSONArray resultArray = (JSONArray) result.data;

                // A malformed row ends parsing, but locations already read are still shown.
                if (resultArray != null) {
                    try {
                        for (int i = 0; i < resultArray.length(); i++) {
                            newLocation = new Lot();

                            JSONObject obj = resultArray.getJSONObject(i);
                            newLocation.id = obj.getInt("LOGICALREF");
                            newLocation.name = obj.getString("CODE");

                            locations.add(newLocation);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // No blank entry is added in front, so position 0 is the first returned location.
                sourceSpinnerBinder.setItems(locations, 0);
            } else if (result.message != null)
                DialogHelper.showMessage(context, R.string.warning, result.message);
        }
    }

    // Sonuç, görünüm veya parametreler değişmişse uygulanmaz.
    private class TargetLocationFillTask extends AsyncTask<Integer, Void, ConfigEntry> {
        /**
         * Same capture as the source task, so both tasks send identical parameters and check
         * against the same fragment fields.
         */
        private final View requestedView = rootView;
        private final int branchRef = LocationSelectionFragment.this.branchRef;
        private final int sourceIndex = LocationSelectionFragment.this.sourceIndex;

        @Override
        protected ConfigEntry doInBackground(Integer... ints) {
            ConfigEntry result = new ConfigEntry();

            try {
                // Same endpoint and parameters as the source task, so both lists are filled from
                // the same query.
                result = ApiClient.postForm("order/locationfill",
                        new NameValue[]{
                                new NameValue("branch", Integer.toString(branchRef)),
                                new NameValue("sourceindex", Integer.toString(sourceIndex))
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                result.message = ex.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry result) {
            if (!isAdded() || rootView != requestedView)
                return;

            if (--pendingTasks == 0 && progressDialog != null)
                progressDialog.dismiss();

            if (LocationSelectionFragment.this.branchRef != branchRef
                    || LocationSelectionFragment.this.sourceIndex != sourceIndex)
                return;

            if (result.success) {
                ArrayList<Lot> locations = new ArrayList<>();

                Lot newLocation;

                JSONArray resultArray = (JSONArray) result.data;

                if (resultArray != null) {
                    try {
                        for (int i = 0; i < resultArray.length(); i++) {
                            newLocation = new Lot();

                            JSONObject obj = resultArray.getJSONObject(i);
                            newLocation.id = obj.getInt("LOGICALREF");
                            newLocation.name = obj.getString("CODE");

                            locations.add(newLocation);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // Fills only the target binder; the source list is left to its own task.
                targetSpinnerBinder.setItems(locations, 0);
            } else if (result.message != null)
                DialogHelper.showMessage(context, R.string.warning, result.message);
        }
    }
}
