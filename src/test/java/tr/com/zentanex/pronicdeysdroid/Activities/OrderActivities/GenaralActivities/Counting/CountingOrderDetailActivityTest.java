package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Counting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.orders.enums.OrderStatus;
import app.orders.model.OrderLine;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemLocationsDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CountingOrderDetailActivityTest {

    @Test
    public void theListsOrderOpensCountsAReadAndShowsTheItemsLocationsInItsWarehouse() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        // The shared scanner monitor is set before either activity is built, bound to a plain
        // Activity that is never set up.
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        CountingOrderListActivity list = Robolectric.buildActivity(CountingOrderListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.countingListView);
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        list.findViewById(R.id.startButton).performClick();
        // Start is expected to launch the counting detail; its intent is reused to build the
        // detail and later to hand back the detail's result.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(CountingOrderDetailActivity.class.getName(), opened.getComponent().getClassName());

        CountingOrderDetailActivity detail = Robolectric.buildActivity(CountingOrderDetailActivity.class, opened).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        // Order SAY-0001 has one line, with line reference 1301.
        assertEquals(1301, ((OrderLine) lines.getItemAtPosition(0)).lineRef);
        assertEquals(detail.getString(R.string.main_counting) + " - SAY-0001", detail.getTitle().toString());

        EditText barcode = detail.findViewById(R.id.barcodeEditText);
        barcode.setText("8690000000011");
        // Enter on the barcode field submits the read, as a scanner's key event would.
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor(() -> ((OrderLine) lines.getItemAtPosition(0)).json.optDouble("STLAMOUNT") == 1);
        JSONArray stored = erp.data().getJSONArray("orders");
        for (int i = 0; i < stored.length(); i++)
            if (stored.getJSONObject(i).getInt("LOGICALREF") == 13)
                assertEquals(1, stored.getJSONObject(i).getJSONArray("LINES").getJSONObject(0).getDouble("STLAMOUNT"), 0);

        // The line is clicked first so that one is selected when the locations menu item is
        // chosen.
        shadowOf(lines).performItemClick(0);
        shadowOf(detail).clickMenuItem(R.id.itemLocationsListMenuItem);
        // The locations dialog is built from the intent the menu item started, then waited on
        // until its list has an adapter.
        Activity locations = Robolectric.buildActivity(ItemLocationsDialogActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView rows = locations.findViewById(R.id.resultListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        // A-01-01 and A-01-02 of Ana Depo; M-01-01 is in another warehouse
        assertEquals(2, rows.getAdapter().getCount());

        // Complete closes the count, and the list reloads on the result
        Object shown = orders.getAdapter();
        SalesDetails.complete(detail);
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(OrderStatus.COMPLETED, SalesDetails.order(13).getInt("STATUS"));
        // Robolectric does not pass results between activities built separately, so the detail's
        // result is delivered to the list by hand.
        shadowOf(list).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        TestSupport.waitFor(() -> orders.getAdapter() != shown);
    }
}
