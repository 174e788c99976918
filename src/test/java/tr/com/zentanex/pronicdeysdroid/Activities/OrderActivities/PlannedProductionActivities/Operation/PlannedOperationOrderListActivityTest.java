/*
 * Checks that the planned operation list hands its only row to the planned production detail
 * screen, not to a screen of its own, passing Moduleref 123 and the planning_operation title. It
 * also checks that the detail built from that intent then loads one line. Only a ConnectionMonitor
 * is set: no scanner brand and no checkConnection, since nothing is scanned here.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Operation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.services.monitor.ConnectionMonitor;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production.PlannedProductionOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlannedOperationOrderListActivityTest {

    @Test
    public void anOperationOrderOpensThePlannedProductionDetailAsModule123() throws Exception {
        TestSupport.loggedIn();
        // The monitor alone is enough here, as the test never sends a scan broadcast.
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        PlannedOperationOrderListActivity list = Robolectric.buildActivity(PlannedOperationOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());

        list.findViewById(R.id.startButton).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(PlannedProductionOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Moduleref and TitleId carry the operation module into the shared production detail
        // screen, and Pprodordficheref 1019 identifies the row's order.
        assertEquals(123, detail.getIntExtra("Moduleref", 0));
        assertEquals(R.string.planning_operation, detail.getIntExtra("TitleId", 0));
        assertEquals(1019, detail.getIntExtra("Pprodordficheref", 0));
        // The detail screen opens on the operation order's lines.
        PlannedProductionOrderDetailActivity screen = Robolectric.buildActivity(PlannedProductionOrderDetailActivity.class, detail).setup().get();
        ListView lines = screen.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null);
        assertEquals(1, lines.getAdapter().getCount());
    }
}
