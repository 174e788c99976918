/*
 * Drives the item transfer order detail through Robolectric from the first row of its list and
 * checks where scans land in order 71 of the ErpStandIn data. The setup logs in, sets the static
 * scanner settings, waits for the list rows, selects row 0, presses start and builds the detail
 * from the started intent. Scans go out as application broadcasts. The tests poll line objects
 * that change in place until STLAMOUNT reaches the value they expect. Beyond source booking, the
 * tests move the seek bar to target mode and use the cancel button to take a read back.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.ItemTransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.constants.ScannerBrand;
import app.orders.model.OrderLine;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/**
 * The item transfer order detail, opened from a row of its list as the list opens it. It starts
 * on the order's source lines; the seek bar switches to its target lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTransferOrderDetailActivityTest {

    private ErpStandIn erp;
    private ItemTransferOrderDetailActivity detail;
    private ListView lines;

    @Before
    public void openTheListsRow() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
        ItemTransferOrderListActivity list = Robolectric.buildActivity(ItemTransferOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(0);
        list.findViewById(R.id.startButton).performClick();
        // The detail gets the intent the list started for its selected row, with the extras the
        // list chose.
        detail = Robolectric.buildActivity(ItemTransferOrderDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null);
    }

    private void scan(String barcode) {
        // Sends the barcode as an ACTION_SEND_SCAN_RESULT broadcast, with the text under
        // EXTRA_SCAN_BARCODE.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** The stand-in's line of the order. */
    private JSONObject line(int lineRef) throws Exception {
        // The order is fixed to reference 71. A lineRef it lacks runs past the LINES array and
        // throws JSONException, failing the test.
        JSONArray orders = erp.data().getJSONArray("orders");
        for (int i = 0; ; i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == 71)
                for (int j = 0; ; j++)
                    if (orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(j).getInt("ORDERLINEREF") == lineRef)
                        return orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(j);
    }

    @Test
    public void theRowOpensItsOrdersSourceLines() {
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals(7111, ((OrderLine) lines.getAdapter().getItem(0)).orderLineRef);
        assertEquals(detail.getString(R.string.item_transfer) + " - MTR-0071", detail.getTitle().toString());
    }

    @Test
    public void scansAreBookedOnTheSourceLineAndInTargetModeOnTheTargetLine() throws Exception {
        scan("8690000000028");
        JSONObject source = line(7111);
        TestSupport.waitFor(() -> source.optDouble("STLAMOUNT") == 1);
        ((SeekBar) detail.findViewById(R.id.moduleSelectSeekBar)).setProgress(1);
        TestSupport.waitFor(() -> ((OrderLine) lines.getAdapter().getItem(0)).orderLineRef == 7112);
        scan("8690000000028");
        JSONObject target = line(7112);
        TestSupport.waitFor(() -> target.optDouble("STLAMOUNT") == 1);
        // The source line is still at 1, so the target-mode read did not also book on 7111.
        assertEquals(1, source.optDouble("STLAMOUNT"), 0);
    }

    @Test
    public void aScanInCancelModeTakesTheReadBack() throws Exception {
        scan("8690000000028");
        JSONObject source = line(7111);
        TestSupport.waitFor(() -> source.optDouble("STLAMOUNT") == 1);
        // After the cancel button, the same barcode takes one read back, so 7111 goes from 1 to 0.
        detail.findViewById(R.id.cancelButton).performClick();
        scan("8690000000028");
        TestSupport.waitFor(() -> source.optDouble("STLAMOUNT") == 0);
    }
}
