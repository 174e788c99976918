package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.constants.ScannerBrand;
import app.orders.model.BarcodeResult;
import app.scan.config.ScanBroadcastKeys;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LocationTransferDetailActivityTest {

    private ErpStandIn erp;
    private LocationTransferDetailActivity screen;

    @Before
    public void openWithTheSourceLocation() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner.checkConnection();
        screen = Robolectric.buildActivity(LocationTransferDetailActivity.class).setup().get();
        // An enabled barcode field means the screen is ready, and the location scan waits for it.
        TestSupport.waitFor(() -> screen.findViewById(R.id.barcodeEditText).isEnabled());
        scan("A-01-01");
        TestSupport.waitFor(() -> screen.getTitle().toString().endsWith("A-01-01"));
    }

    /** A read of the hardware scanner, as the scanner app broadcasts it. */
    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT).putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** How much of the item the stand-in holds as taken from A-01-01. */
    private double taken(int itemRef) {
        try {
            JSONArray rows = erp.data().optJSONArray("locationTransfers");
            // A missing locationTransfers array and an absent row both read as 0, so an item given
            // back in full and one never taken look the same.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (row.getString("LOCATIONCODE").equals("A-01-01") && row.getInt("ITEMREF") == itemRef)
                    return row.getDouble("AMOUNT");
            }
            return 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int rows() {
        ListView list = screen.findViewById(R.id.detailListView);
        // Returning -1 before an adapter exists keeps a wait for 0 rows from passing before the
        // list was ever filled.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private Intent nextDialog(Class<?> dialog) {
        // Waits until the screen has started an activity, consumes it and checks that its class is
        // the expected dialog.
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(dialog.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void anItemScannedAtTheLocationIsTakenAndTheOutModeGivesItBack() {
        // One read takes 1 of item 1 and adds a row; in out mode the same read gives it back,
        // emptying the list and bringing the stored amount to 0.
        scan("8690000000011");
        TestSupport.waitFor(() -> rows() == 1);
        assertEquals(1, taken(1), 0);

        screen.findViewById(R.id.outButton).performClick();
        scan("8690000000011");
        TestSupport.waitFor(() -> rows() == 0);
        assertEquals(0, taken(1), 0);
        // A single out mode ends after one delete: the next scan takes again.
        scan("8690000000011");
        TestSupport.waitFor(() -> taken(1) == 1);
    }

    @Test
    public void aPacketWithAnItemTheLocationLacksListsThatBarcodeAndMovesNothing() {
        // The packet holds an item A-01-01 lacks, so the screen starts ErrorDialogActivity with
        // one BarcodeResult for that barcode, result 1, the packet code as caption, and takes none
        // of item 2.
        scan("PK0002");
        Intent errors = nextDialog(ErrorDialogActivity.class);
        ArrayList<BarcodeResult> results = errors.getParcelableArrayListExtra("BarcodeResults");
        assertEquals(1, results.size());
        assertEquals("8690000000042", results.get(0).barcode);
        assertEquals(1, results.get(0).result);
        assertEquals("PK0002", errors.getStringExtra("Caption"));
        assertEquals(0, taken(2), 0);
    }

    @Test
    public void replyCodesAskForTheAmountOrTheItemAndShowOtherErrors() {
        // The amount dialog offers two units and at most 400; answering 2 with Convfact2 50 and
        // Convfact1 1 makes taken(2) 100, matching 2 × 50.
        scan("8690000000028");
        Intent amount = nextDialog(AmountDialogActivity.class);
        assertEquals(400, amount.getDoubleExtra("MaxAmount", 0), 0);
        assertEquals(2, amount.getParcelableArrayListExtra("UnitCodeInfos").size());
        shadowOf(screen).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 22)
                .putExtra("Amount", 2.0).putExtra("Convfact1", 1.0).putExtra("Convfact2", 50.0));
        TestSupport.waitFor(() -> taken(2) == 100);

        // A barcode of two items starts the selection dialog with that barcode; choosing Itemref 1
        // takes 1 of item 1.
        scan("8690000000066");
        Intent selection = nextDialog(ItemSelectionWithBarcodeDialogActivity.class);
        assertEquals("8690000000066", selection.getStringExtra("Barcode"));
        shadowOf(screen).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("Itemref", 1).putExtra("Variantref", 0));
        TestSupport.waitFor(() -> taken(1) == 1);

        scan("4000000000000");
        // The wait skips a ProgressDialog, which getLatestAlertDialog can also return, until the
        // error dialog with result_77 is the latest.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(screen.getString(R.string.result_77), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }
}
