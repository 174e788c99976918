package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationFeeding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import app.constants.ResultCodes;
import app.orders.enums.OrderStatus;
import app.orders.model.OrderLine;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LocationFeedingOrderDetailActivityTest {

    @Test
    public void theListsStartButtonOpensItWithTheRowsOrderAndItsLines() throws Exception {
        TestSupport.loggedIn();
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        LocationFeedingOrderListActivity list = Robolectric.buildActivity(LocationFeedingOrderListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.orderListView);
        // Start opens the selected row's order, so the test waits until the list holds at least
        // one.
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        list.findViewById(R.id.startButton).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(LocationFeedingOrderDetailActivity.class.getName(), opened.getComponent().getClassName());

        LocationFeedingOrderDetailActivity detail = Robolectric.buildActivity(LocationFeedingOrderDetailActivity.class, opened).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        // lineRef 6211 and the title LBS-0001 show that the detail loaded the order carried by the
        // row's intent.
        assertEquals(6211, ((OrderLine) lines.getItemAtPosition(0)).lineRef);
        assertEquals(detail.getString(R.string.main_location_feeding) + " - LBS-0001", detail.getTitle().toString());
        // The order's source location stays locked for the scans.
        assertEquals("A-01-01", ((android.widget.Button) detail.findViewById(R.id.lockLocationButton)).getText().toString());

        // Complete closes the order, and the list reloads on the result
        Object shown = orders.getAdapter();
        // SalesDetails.complete drives the detail's complete action; the stored STATUS is then
        // looked up by the Locorderficheref extra the list put on the intent.
        SalesDetails.complete(detail);
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(OrderStatus.COMPLETED, SalesDetails.order(opened.getIntExtra("Locorderficheref", 0)).getInt("STATUS"));
        // The two activities are built separately, so the detail's result code and intent are
        // delivered to the list by hand as its activity result.
        shadowOf(list).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        TestSupport.waitFor(() -> orders.getAdapter() != shown);
    }

    @Test
    public void newAsksForTheWarehouseAndBothLocationsAndListsTheNewFeedingOrder() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        // The new-order parameter is set before the list is built; the New button then starts the
        // wizard for a result.
        TestSupport.parameter(ResultCodes.locationFeedingNewOrder, 1);
        LocationFeedingOrderListActivity list = Robolectric.buildActivity(LocationFeedingOrderListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
        list.findViewById(R.id.newButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        NewOrderWizardActivity wizard = Robolectric.buildActivity(NewOrderWizardActivity.class, started.intent).setup().get();
        // The wizard fills its warehouse field asynchronously; after Next the target location
        // field may not exist yet, hence the null check in the wait.
        TestSupport.waitFor(() -> ((TextView) wizard.findViewById(R.id.warehousesSpinner)).getText().length() > 0);
        wizard.findViewById(R.id.nextButton).performClick();
        TestSupport.waitFor(() -> wizard.findViewById(R.id.targetLocationsSpinner) != null
                && ((TextView) wizard.findViewById(R.id.targetLocationsSpinner)).getText().length() > 0);
        // the source stays on the warehouse's first location, the target is its second
        AutoCompleteTextView target = wizard.findViewById(R.id.targetLocationsSpinner);
        // onItemClick needs an AdapterView parent, so a throwaway ListView wraps the field's own
        // adapter, and position 1 selects its second entry.
        ListView choices = new ListView(wizard);
        choices.setAdapter(target.getAdapter());
        target.getOnItemClickListener().onItemClick(choices, null, 1, 1);
        wizard.findViewById(R.id.startButton).performClick();
        // The wizard's result goes back to the list by hand, after which the list reloads to two
        // orders.
        shadowOf(list).receiveResult(started.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());

        TestSupport.waitFor(() -> orders.getAdapter().getCount() == 2);
        JSONArray stored = erp.data().getJSONArray("orders");
        // The new order is the last one appended; MODULEREF 127 and the two location codes are
        // what the wizard posted.
        JSONObject order = stored.getJSONObject(stored.length() - 1);
        assertEquals(127, order.getInt("MODULEREF"));
        assertEquals("A-01-01", order.getString("SOURCELOCCODE"));
        assertEquals("A-01-02", order.getString("DESTLOCCODE"));
    }
}
