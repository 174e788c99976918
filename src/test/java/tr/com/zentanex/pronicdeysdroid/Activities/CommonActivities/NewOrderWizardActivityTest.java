/*
 * Runs the new order wizard as the location feeding list's New button starts it. It goes through
 * the warehouse step and the location step, then hands the wizard's result back to the list. The
 * parameter is set before the list is built, and the list must show its one order before New is
 * pressed. After the result arrives, the list reloads to two rows and the newest stored order is
 * checked.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.constants.ResultCodes;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationFeeding.LocationFeedingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The wizard's steps as a list's New button runs them; the warehouse, client, pay plan and trade group steps run in the list tests. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderWizardActivityTest {

    /**
     * Returns an empty string when the view is absent, so a wait can poll a field of a step that
     * is not inflated yet without a null dereference.
     */
    private static String text(NewOrderWizardActivity wizard, int id) {
        TextView view = wizard.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void theLocationStepOffersTheChosenWarehousesLocationsAndWantsTwoDifferentOnes() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        // locationFeedingNewOrder is set to 1 before the list is built, so the list has it when
        // New is pressed.
        TestSupport.parameter(ResultCodes.locationFeedingNewOrder, 1);
        LocationFeedingOrderListActivity list = Robolectric.buildActivity(LocationFeedingOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        list.findViewById(R.id.newButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // Robolectric only records the start, so the wizard is built from the intent the list
        // recorded. Its result is later passed back with receiveResult.
        NewOrderWizardActivity wizard = Robolectric.buildActivity(NewOrderWizardActivity.class, started.intent).setup().get();
        // The warehouse field fills asynchronously. Once it reads "(0) Ana Depo", Next leads to
        // the location step.
        TestSupport.waitFor(() -> text(wizard, R.id.warehousesSpinner).equals("(0) Ana Depo"));
        wizard.findViewById(R.id.nextButton).performClick();
        TestSupport.waitFor(() -> text(wizard, R.id.targetLocationsSpinner).length() > 0);
        assertEquals(wizard.getString(R.string.select_source_and_target_location), wizard.getTitle().toString());
        // both fields start at Ana Depo's first location
        assertEquals("A-01-01 A-01-01", text(wizard, R.id.sourceLocationsSpinner) + " " + text(wizard, R.id.targetLocationsSpinner));
        wizard.findViewById(R.id.startButton).performClick();
        // Starting with the same location as source and target shows message_55 in a dialog, and
        // the wizard stays open.
        assertEquals(wizard.getString(R.string.message_55),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(wizard.isFinishing());

        AutoCompleteTextView target = wizard.findViewById(R.id.targetLocationsSpinner);
        // The target field's drop-down is never shown in the test. A bare ListView on the same
        // adapter counts the two choices and serves as the parent for the item click that picks
        // position 1, A-01-02.
        ListView choices = new ListView(wizard);
        choices.setAdapter(target.getAdapter());
        assertEquals(2, choices.getCount());
        target.getOnItemClickListener().onItemClick(choices, null, 1, 1);
        wizard.findViewById(R.id.startButton).performClick();
        Intent result = shadowOf(wizard).getResultIntent();
        // The result carries branch 0, source index 0, source location ref 1 and target location
        // ref 2.
        assertEquals("0 0 1 2", result.getIntExtra("Branch", -1) + " " + result.getIntExtra("Sourceindex", -1) + " "
                + result.getIntExtra("SourceLocationref", 0) + " " + result.getIntExtra("TargetLocationref", 0));

        shadowOf(list).receiveResult(started.intent, shadowOf(wizard).getResultCode(), result);
        // After the result, the list reloads to two rows. The last entry in orders is the new one,
        // with MODULEREF 127, source A-01-01 and destination A-01-02.
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        JSONArray orders = erp.data().getJSONArray("orders");
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals("127 A-01-01 A-01-02", order.getInt("MODULEREF") + " " + order.getString("SOURCELOCCODE") + " " + order.getString("DESTLOCCODE"));
    }
}
