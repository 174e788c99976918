/*
 * Takes the planned depot transfer list's first row through its detail screen against the
 * ErpStandIn. Start on the list starts the detail for a result, and the detail is built from that
 * intent. One scan broadcast books a unit on order 1018's first line, and a confirmed Complete
 * finishes the screen and sets the order's STATUS to 2. Each step waits for its effect on the
 * screen or in the order data before the next one.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.DepotTransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.constants.ScannerBrand;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlannedDepotTransferOrderDetailActivityTest {

    @Test
    public void theListedOrderTakesScansAndIsCompleted() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        // Scanner settings go in before any screen is built, in the same order as in the other
        // scan tests.
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
        PlannedDepotTransferOrderListActivity list = Robolectric.buildActivity(PlannedDepotTransferOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        // The list is waited on for its adapter before Start, and Start with no row clicked opens
        // its first row, order 1018.
        list.findViewById(R.id.startButton).performClick();
        PlannedDepotTransferOrderDetailActivity detail = Robolectric.buildActivity(PlannedDepotTransferOrderDetailActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null);
        // The title is the planning_depot_transfer string joined by " - " to a fixed name.
        assertEquals(detail.getString(R.string.planning_depot_transfer) + " - Çalışma Masası", detail.getTitle().toString());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, "8690000000011"));
        JSONObject order = erp.order(1018);
        TestSupport.waitFor(() -> order.optJSONArray("LINES").optJSONObject(0).optDouble("STLAMOUNT") == 1);

        // The confirmation is an androidx AlertDialog found through ShadowDialog; pressing its
        // positive button completes the order, after which the detail is finishing and STATUS
        // reads 2.
        detail.findViewById(R.id.complateButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(2, order.getInt("STATUS"));
    }
}
