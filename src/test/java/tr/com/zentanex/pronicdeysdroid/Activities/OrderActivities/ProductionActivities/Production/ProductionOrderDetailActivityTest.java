/*
 * Drives the production order detail through Robolectric and checks it against the order data held
 * by ErpStandIn. The setup only logs in, sets the scanner settings, opens the list and waits for
 * its rows. Each test then calls open with the row it needs, because rows 0 and 1 are different
 * orders, URT-0001 and URT-0079. The detail opens from the intent the list started, and scans are
 * sent as application broadcasts. Tests cover the lines and title shown, the unit totals dialog, a
 * plain scan booking, and a scan that goes through the customer barcode dialog before it is
 * booked.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Production;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
import app.orders.model.WeightRecord;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.CustomerBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.UnitTotalsDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The production order detail, opened from a row of its list as the list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProductionOrderDetailActivityTest {

    private ErpStandIn erp;
    /**
     * Kept as a field so that open can pick a row after setup has loaded the list.
     */
    private ProductionOrderListActivity list;
    private ProductionOrderDetailActivity detail;
    private ListView lines;

    @Before
    public void openTheList() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
        list = Robolectric.buildActivity(ProductionOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        // Rows arrive later, so open must not run before this wait passes, or no row would be
        // there to click.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
    }

    /** Opens the list's row as the list opens it. */
    private void open(int row) {
        // Selecting the row and then pressing start matches the order a user follows; start works
        // on the selected row.
        shadowOf((ListView) list.findViewById(R.id.orderListView)).performItemClick(row);
        list.findViewById(R.id.startButton).performClick();
        // getNextStartedActivity removes the intent from the list's queue, so each list start is
        // read once.
        Intent intent = shadowOf(list).getNextStartedActivity();
        detail = Robolectric.buildActivity(ProductionOrderDetailActivity.class, intent).setup().get();
        lines = detail.findViewById(R.id.detailListView);
        // Waits only for an adapter, not for a count; tests that need rows check the count
        // themselves.
        TestSupport.waitFor(() -> lines.getAdapter() != null);
    }

    private void scan(String barcode) {
        // Broadcasts the barcode as a scan result so the detail receives it the same way as a
        // scanner read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** The stand-in's line of the order. */
    private JSONObject line(int orderRef, int lineRef) throws Exception {
        // Unbounded loops: they return the first matching line, and a missing reference ends in a
        // JSONException from getJSONObject.
        JSONArray orders = erp.data().getJSONArray("orders");
        for (int i = 0; ; i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == orderRef)
                for (int j = 0; ; j++)
                    if (orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(j).getInt("ORDERLINEREF") == lineRef)
                        return orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(j);
    }

    @Test
    public void theRowOpensItsOrdersLines() {
        open(0);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("MM-001", ((OrderLine) lines.getAdapter().getItem(0)).code);
        assertEquals(detail.getString(R.string.production) + " - URT-0001", detail.getTitle().toString());
    }

    @Test
    public void theUnitTotalsOfTheOrderAreListed() {
        open(1);
        shadowOf(detail).clickMenuItem(R.id.unitTotalsMenuItem);
        // The unit totals menu item starts its dialog with a plain startActivity, so the next
        // started activity holds the intent.
        UnitTotalsDialogActivity dialog = Robolectric.buildActivity(UnitTotalsDialogActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView totals = dialog.findViewById(R.id.unitTotalListView);
        TestSupport.waitFor(() -> totals.getAdapter() != null);
        WeightRecord total = (WeightRecord) totals.getItemAtPosition(0);
        assertEquals(dialog.getString(R.string.unit_totals) + " - URT-0079", dialog.getTitle().toString());
        // The first total is name ADET with amount 2.0; the amount is a double, so it prints with
        // ".0".
        assertEquals("ADET 2.0", total.name + " " + total.amount);
    }

    @Test
    public void aScanIsBookedOnTheOrdersLine() throws Exception {
        open(0);
        scan("8690000000059");
        JSONObject line = line(9, 901);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    /** An order with customer numbers: a scan asks for the label values and books the label amount. */
    @Test
    public void aCustomerLabelIsBookedWithTheAmountGivenInTheCustomerBarcodeDialog() throws Exception {
        open(1);
        scan("8690000000059");
        // On row 1, the order with customer numbers, the same barcode books nothing at once; it
        // starts CustomerBarcodeDialogActivity for result.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(CustomerBarcodeDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("MM-001", started.getStringExtra("ItemCode"));
        // Only the open amount is fixed here: OrlAmount minus StlAmount is 10, whatever each value
        // is on its own.
        assertEquals(10, started.getDoubleExtra("OrlAmount", 0) - started.getDoubleExtra("StlAmount", 0), 0);

        Activity dialog = Robolectric.buildActivity(CustomerBarcodeDialogActivity.class, started).setup().get();
        ((EditText) dialog.findViewById(R.id.labelAmountEditText)).setText("4");
        dialog.findViewById(R.id.okButton).performClick();
        // The dialog's result is handed back to the detail by hand, as Robolectric does not route
        // it on its own.
        shadowOf(detail).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        JSONObject line = line(79, 7911);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 6);
    }
}
