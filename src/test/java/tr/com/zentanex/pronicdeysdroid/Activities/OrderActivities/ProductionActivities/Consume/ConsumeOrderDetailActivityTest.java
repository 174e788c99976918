/*
 * Drives the consume order detail through Robolectric, reaching it the way a user does. The setup
 * logs in against ErpStandIn, sets the static scanner settings, waits for the consume order list,
 * selects row 0 and presses start, then builds the detail from the intent the list started.
 * Barcodes are sent as application broadcasts. Each test polls the order data held by ErpStandIn
 * with TestSupport.waitFor instead of asserting right after the scan. The tests cover the lines
 * and title shown, a single item read, a packet read with its failed-items dialog, and a barcode
 * shared by two items that needs a choice.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.Consume;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The consume order detail, opened from a row of its list as the list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConsumeOrderDetailActivityTest {

    /**
     * Taken from TestSupport.loggedIn(). Tests fetch a line from its data() once and then poll
     * that same object, so they rely on bookings updating those JSON objects in place.
     */
    private ErpStandIn erp;
    private ConsumeOrderDetailActivity detail;
    private ListView lines;

    @Before
    public void openTheListsRow() throws Exception {
        erp = TestSupport.loggedIn();
        // The scanner brand and monitor are static in AppSettings, so they are set before the list
        // and detail are built, so that both see them as they start.
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
        ConsumeOrderListActivity list = Robolectric.buildActivity(ConsumeOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        // The list fills its adapter later, so the click waits until row 0 exists.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(0);
        list.findViewById(R.id.startButton).performClick();
        // The detail is built from the exact intent the list started, so it gets the same extras
        // the list puts in for the selected row.
        detail = Robolectric.buildActivity(ConsumeOrderDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null);
    }

    /**
     * Delivers the barcode to any receiver registered for ACTION_SEND_SCAN_RESULT, carrying it
     * under EXTRA_SCAN_BARCODE.
     */
    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** The stand-in's line of the order. */
    private JSONObject line(int orderRef, int lineRef) throws Exception {
        JSONArray orders = erp.data().getJSONArray("orders");
        // Neither loop has a bound. Each stops at the first match, and an absent orderRef or
        // lineRef runs past the array end, where getJSONObject throws JSONException and fails the
        // test. The object returned is the one held in the data, so polling it sees later
        // bookings.
        for (int i = 0; ; i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == orderRef)
                for (int j = 0; ; j++)
                    if (orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(j).getInt("ORDERLINEREF") == lineRef)
                        return orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(j);
    }

    @Test
    public void theRowOpensItsOrdersLines() {
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("HM-001", ((OrderLine) lines.getAdapter().getItem(0)).code);
        // The title is the consume string, " - " and the order number, here SRF-0070 for the first
        // row.
        assertEquals(detail.getString(R.string.consume) + " - SRF-0070", detail.getTitle().toString());
    }

    @Test
    public void anItemScanIsBookedOnTheOrdersLine() throws Exception {
        scan("8690000000011");
        JSONObject line = line(70, 7011);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    /** PK0001 holds 10 of the order's item and 4 of an item the order lacks: those are listed as failed. */
    @Test
    public void aPacketScanBooksItsItemsAndListsThoseThatFailed() throws Exception {
        scan("PK0001");
        JSONObject line = line(70, 7011);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 10);
        // The error dialog is awaited on its own, after the booking check, and is started with a
        // plain startActivity; its Caption extra carries the packet barcode.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent errors = shadowOf(detail).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), errors.getComponent().getClassName());
        assertEquals("PK0001", errors.getStringExtra("Caption"));
    }

    /** 8690000000066 is a barcode of two items: the item is asked for, and the read is booked on the chosen one. */
    @Test
    public void aBarcodeOfSeveralItemsAsksForTheItem() throws Exception {
        scan("8690000000066");
        // The selection dialog is started for result, so it shows up in the for-result queue, not
        // the plain started-activity queue.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ItemSelectionWithBarcodeDialogActivity.class.getName(), started.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(ItemSelectionWithBarcodeDialogActivity.class, started).setup().get();
        ListView items = dialog.findViewById(R.id.itemListView);
        TestSupport.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 2);
        dialog.findViewById(R.id.okButton).performClick();
        // receiveResult passes the dialog's result code and intent back to the detail through its
        // onActivityResult.
        shadowOf(detail).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        JSONObject line = line(70, 7011);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }
}
