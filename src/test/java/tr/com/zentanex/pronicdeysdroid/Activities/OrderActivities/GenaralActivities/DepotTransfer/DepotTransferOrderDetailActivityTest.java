/*
 * Tests the depot transfer detail for order AMB-0001, built from the same extras its list would
 * send and fed scans as broadcasts. Each read's effect is checked on the ErpStandIn's stored order
 * through order() and moved(), and on the adapter. The cases covered are plain reads, a barcode
 * held in a packet, an item not on the order, a partial read, a barcode of two items and a packet
 * read with one unknown item. Dialog screens are caught with started(), and their replies are
 * handed back with receiveResult. The options menu's visibility rules are checked without
 * inflating a real menu.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.constants.ScannerBrand;
import app.orders.model.BarcodeResult;
import app.orders.model.OrderLine;
import app.scan.config.ScanBroadcastKeys;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.PacketDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** AMB-0001 (Ana Depo to Mamul Depo, 100 of HM-002) opened as the depot transfer list opens it. */
@RunWith(RobolectricTestRunner.class)
public class DepotTransferOrderDetailActivityTest {

    /**
     * From loggedIn; order() reads the posted order out of its data.
     */
    private ErpStandIn erp;
    /**
     * Rebuilt by openOrder for each test, so every case starts with no reads on AMB-0001.
     */
    private DepotTransferOrderDetailActivity detail;

    @Before
    public void openOrder() throws Exception {
        erp = TestSupport.loggedIn();
        // The brand is set before checkConnection is called on the shared monitor. Scans in these
        // tests then arrive as broadcasts with the scan-result action, not as typed text.
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner.checkConnection();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DepotTransferOrderDetailActivity.class)
                .putExtra("Trcode", 25).putExtra("Iocode", 4).putExtra("Moduleref", 105).putExtra("TitleId", R.string.depot_transfer)
                .putExtra("Orderficheref", 11).putExtra("Stficheref", 1101).putExtra("Clientref", 0).putExtra("Ficheno", "AMB-0001")
                .putExtra("Branch", 0).putExtra("Sourceindex", 0);
        detail = Robolectric.buildActivity(DepotTransferOrderDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> lines().getAdapter() != null);
    }

    private ListView lines() {
        return detail.findViewById(R.id.detailListView);
    }

    /**
     * Sends the barcode through the application context, as a scanner broadcast would arrive.
     */
    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** The stand-in's AMB-0001, with what the app has posted. */
    private JSONObject order() {
        // The loop has no end condition. It stops on order 11, and if that order is missing
        // getJSONObject throws past the end, which becomes an AssertionError.
        try {
            JSONArray orders = erp.data().getJSONArray("orders");
            for (int i = 0; ; i++)
                if (orders.getJSONObject(i).getInt("LOGICALREF") == 11)
                    return orders.getJSONObject(i);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The read amount of the order's line. */
    private double moved() {
        return order().optJSONArray("LINES").optJSONObject(0).optDouble("STLAMOUNT");
    }

    /**
     * Waits for the detail to start a screen, consumes that intent and fails unless it is for the
     * given class.
     */
    private Intent started(Class<?> screen) {
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void readsAreMovedAndABarcodeKeptInAPacketAsksForThePacketFirst() throws Exception {
        // One read of this barcode is expected to move 50 on the single line.
        scan("8690000000035");
        TestSupport.waitFor(() -> lines().getCount() == 1 && ((OrderLine) lines().getItemAtPosition(0)).json.optDouble("STLAMOUNT") == 50);
        assertEquals(50, moved(), 0);

        // PK0001 in Ana Depo holds the piece barcode: the packet dialog is asked for, then the read is sent again
        scan("8690000000028");
        // The packet dialog must open before anything is posted, so the amount is still 50 here.
        Intent packetDialog = started(PacketDialogActivity.class);
        assertEquals(50, moved(), 0);
        shadowOf(detail).receiveResult(packetDialog, Activity.RESULT_OK, new Intent().putExtra("PacketBarcode", "PK0001"));
        // After the packet is given, the read is sent again: SCANS gains its second entry, the
        // amount rises by 1 to 51 and the scan records PK0001.
        TestSupport.waitFor(() -> order().optJSONArray("SCANS").length() == 2);
        assertEquals(51, moved(), 0);
        assertEquals("PK0001", order().getJSONArray("SCANS").getJSONObject(1).getString("FROMPACKET"));

        // MM-001 is not on the order
        scan("8690000000059");
        // Progress dialogs are skipped so that the wait ends only on the message dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(detail.getString(R.string.result_1),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aPartialReadAsksForTheAmountAndABarcodeOfTwoItemsForTheItem() {
        detail.findViewById(R.id.partialButton).performClick();
        scan("8690000000035");
        Intent amount = started(AmountDialogActivity.class);
        // The amount dialog is capped at the order's 100.
        assertEquals(100, amount.getDoubleExtra("MaxAmount", 0), 0);
        // Reply of amount 2 in unit 22 with factors 50 and 1: 2 times 50 is expected to move 100,
        // the whole order.
        shadowOf(detail).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 22)
                .putExtra("Amount", 2.0).putExtra("Convfact1", 50.0).putExtra("Convfact2", 1.0));
        TestSupport.waitFor(() -> moved() == 100);

        scan("8690000000066");
        // A barcode matching two items opens the item selection dialog, which receives that
        // barcode.
        assertEquals("8690000000066", started(ItemSelectionWithBarcodeDialogActivity.class).getStringExtra("Barcode"));
    }

    @Test
    public void aPacketWithAnItemNotOnTheOrderListsThatBarcodeAndMovesTheRest() throws Exception {
        // A packet read moves what the order holds and opens the error dialog for the rest.
        scan("PK0001");
        Intent errors = started(ErrorDialogActivity.class);
        ArrayList<BarcodeResult> results = errors.getParcelableArrayListExtra("BarcodeResults");
        // Only one barcode, 8690000000011, is reported, with the packet as caption, while 4 is
        // moved on the line.
        assertEquals(1, results.size());
        assertEquals("8690000000011", results.get(0).barcode);
        assertEquals("PK0001", errors.getStringExtra("Caption"));
        assertEquals(4, moved(), 0);
    }

    @Test
    public void theMenuOffersThePacketRotaButTheReservedOneOnlyToTerminalsPickingReservedBarcodes() {
        // A RoboMenu lets onCreateOptionsMenu run without a real menu being shown; only visibility
        // is checked.
        Menu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.orderRotaForPacketBarcodesMenuItem).isVisible());
        assertFalse(menu.findItem(R.id.orderRotaForReservedBarcodes).isVisible());
    }
}
