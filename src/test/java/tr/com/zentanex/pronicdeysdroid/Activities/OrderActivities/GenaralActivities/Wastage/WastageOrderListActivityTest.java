/*
 * Drives the wastage order list screen under Robolectric against an ErpStandIn whose data the
 * tests read back. openList logs in, sets module type 3 and a Newland scanner, builds the list and
 * waits for its adapter, so each test starts from a loaded list. The tests cover three ways the
 * list opens or creates an order: Start on the current row, New through NewOrderWizardActivity
 * with its result handed back by hand, and a scan broadcast carrying a fiche number. Started
 * intents are only inspected, except the wizard, which is built and run so its result can be fed
 * back.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Wastage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.constants.ScannerBrand;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The list base (app.barcode.base.BaseOrderListActivity) through the wastage list. */
@RunWith(RobolectricTestRunner.class)
public class WastageOrderListActivityTest {

    /**
     * Kept from openList so the New test can read the orders array that the wizard's order is
     * written to.
     */
    private ErpStandIn erp;
    private WastageOrderListActivity list;

    @Before
    public void openList() throws Exception {
        erp = TestSupport.loggedIn();
        // module type 3: the New button and the barcode row are shown
        TestSupport.parameter(ResultCodes.moduleTypeParam, 3);
        // The scanner brand and a ConnectionMonitor are set, and checkConnection run once, before
        // the list is built, so they are in place when the list is created; the monitor is built
        // on a separate plain Activity, not on the list.
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
        list = Robolectric.buildActivity(WastageOrderListActivity.class).setup().get();
        // Tests assume the rows are already loaded, so setup waits until the ListView has an
        // adapter instead of reading it straight after setup().
        TestSupport.waitFor(() -> rows().getAdapter() != null);
    }

    private ListView rows() {
        return list.findViewById(R.id.orderListView);
    }

    /**
     * Waits until a for-result start is queued, then takes it with
     * getNextStartedActivityForResult, which removes it so a later call sees the next start.
     */
    private Intent nextStarted() {
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    @Test
    public void startOpensTheChosenRowWithTheListsExtras() {
        // One row is loaded and no row is clicked, yet Start opens that row, so the detail gets
        // its fiche: Orderficheref 12 and Ficheno FIR-0001.
        assertEquals(1, rows().getAdapter().getCount());
        assertEquals(list.getString(R.string.wastage), list.getTitle().toString());
        list.findViewById(R.id.startButton).performClick();
        Intent detail = nextStarted();
        assertEquals(WastageOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Trcode, Iocode, Moduleref and TitleId arrive as 11, 4, 106 and the wastage title; the
        // New test later finds the same 106 and 11 on the order it creates.
        assertEquals(11, detail.getIntExtra("Trcode", 0));
        assertEquals(4, detail.getIntExtra("Iocode", 0));
        assertEquals(106, detail.getIntExtra("Moduleref", 0));
        assertEquals(R.string.wastage, detail.getIntExtra("TitleId", 0));
        assertEquals(12, detail.getIntExtra("Orderficheref", 0));
        assertEquals("FIR-0001", detail.getStringExtra("Ficheno"));
    }

    @Test
    public void newRunsTheWizardAndTheNewOrderIsListed() throws Exception {
        list.findViewById(R.id.newButton).performClick();
        // Read straight after the click, without the wait nextStarted uses; its request code must
        // be NEW_ORDER, and receiveResult later answers this same intent.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(RequestCodes.NEW_ORDER, started.requestCode);
        // The wizard is built from the very intent the list started, so it sees the list's extras.
        NewOrderWizardActivity wizard = Robolectric.buildActivity(NewOrderWizardActivity.class, started.intent).setup().get();
        TextView warehouse = wizard.findViewById(R.id.warehousesSpinner);
        // Start is pressed only once the warehouse view shows some text, so the wizard's warehouse
        // choice is filled first.
        TestSupport.waitFor(() -> warehouse.getText().length() > 0);
        wizard.findViewById(R.id.startButton).performClick();
        // Passes the wizard's own result code and data to the list as the answer to its NEW_ORDER
        // start.
        shadowOf(list).receiveResult(started.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());

        // The list reloads from one row to 2; the new order is the last entry of the orders array
        // and carries MODULEREF 106 and TRCODE 11, the values the Start test sees on the row's
        // detail, with SOURCEINDEX 0.
        TestSupport.waitFor(() -> rows().getAdapter().getCount() == 2);
        JSONArray orders = erp.data().getJSONArray("orders");
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals(106, order.getInt("MODULEREF"));
        assertEquals(11, order.getInt("TRCODE"));
        assertEquals(0, order.getInt("SOURCEINDEX"));
    }

    @Test
    public void aScannedOrderNumberOpensTheOrder() {
        assertEquals(View.VISIBLE, list.findViewById(R.id.barcodeLayout).getVisibility());
        // Simulates a hardware read by broadcasting the scan action with the fiche number as its
        // barcode; the list opens that order with request code OPEN_ORDER, and the detail carries
        // the same Orderficheref 12 and Ficheno that Start gives for the loaded row.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, "FIR-0001"));
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(RequestCodes.OPEN_ORDER, started.requestCode);
        assertEquals(WastageOrderDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(12, started.intent.getIntExtra("Orderficheref", 0));
        assertEquals("FIR-0001", started.intent.getStringExtra("Ficheno"));
    }
}
