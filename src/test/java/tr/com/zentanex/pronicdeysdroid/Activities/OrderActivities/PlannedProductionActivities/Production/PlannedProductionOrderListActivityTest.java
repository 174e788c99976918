/*
 * Checks the planned production list: it loads two rows under the planning_production title, and
 * Start on the selected second row opens PlannedProductionOrderDetailActivity with that row's
 * order in the extras. Only a ConnectionMonitor is set up, since nothing is scanned.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.orders.enums.CheckTypes;
import app.services.monitor.ConnectionMonitor;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The planned list base (OrderListBaseActivity) through the planned production list. */
@RunWith(RobolectricTestRunner.class)
public class PlannedProductionOrderListActivityTest {

    @Test
    public void rowsOfTheModuleAreListedAndTheChosenOneOpensItsDetail() throws Exception {
        TestSupport.loggedIn();
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        PlannedProductionOrderListActivity list = Robolectric.buildActivity(PlannedProductionOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        // Two rows are expected, the same two the detail test opens as row 0 and row 1.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(list.getString(R.string.planning_production), list.getTitle().toString());

        // Row 1 is selected before Start; its extras describe order 1015, with Pprodordref 15,
        // ProducedItemref 4, the Itemname shown, and IsCsnoEntry true.
        shadowOf(rows).performItemClick(1);
        list.findViewById(R.id.startButton).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(PlannedProductionOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(CheckTypes.PPROD_ORDER, detail.getIntExtra("Trcode", 0));
        assertEquals(R.string.planning_production, detail.getIntExtra("TitleId", 0));
        assertEquals(113, detail.getIntExtra("Moduleref", 0));
        assertEquals(15, detail.getIntExtra("Pprodordref", 0));
        assertEquals(4, detail.getIntExtra("ProducedItemref", 0));
        assertEquals(1015, detail.getIntExtra("Pprodordficheref", 0));
        assertEquals("Çalışma Masası", detail.getStringExtra("Itemname"));
        // Status is read with a default of -1 rather than 0, because 0 is itself a status, so a
        // missing extra cannot pass as a real value.
        assertEquals(1, detail.getIntExtra("Status", -1));
        assertTrue(detail.getBooleanExtra("IsCsnoEntry", false));
    }
}
