package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Packing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.constants.ScannerBrand;
import app.scan.config.ScanBroadcastKeys;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PackingDetailActivityTest {

    private ErpStandIn erp;
    private PackingDetailActivity screen;

    @Before
    public void openPacket() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner.checkConnection();
        screen = Robolectric.buildActivity(PackingDetailActivity.class).setup().get();
        // Reads are only sent once the barcode field is enabled; the first one opens the packet.
        TestSupport.waitFor(() -> screen.findViewById(R.id.barcodeEditText).isEnabled());
        scan("PK0001");
        TestSupport.waitFor(() -> rows() == 2);
        assertEquals(screen.getString(R.string.packing) + " - PK0001", screen.getTitle().toString());
    }

    /** A read of the hardware scanner, as the scanner app broadcasts it. */
    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT).putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    private int rows() {
        ListView list = screen.findViewById(R.id.packingDetailView);
        // Returning -1 before an adapter exists keeps a wait for a count from passing on a list
        // that was never filled.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** PK0001's contents on the stand-in. */
    private JSONArray packet() {
        try {
            // Any JSON error becomes an assertion failure, so a missing packets array fails the
            // test at once.
            return erp.data().getJSONArray("packets").getJSONObject(0).getJSONArray("ITEMS");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private double amount(String barcode) {
        try {
            for (int i = 0; i < packet().length(); i++) {
                JSONObject line = packet().getJSONObject(i);
                if (line.getString("BARCODE").equals(barcode))
                    return line.getDouble("AMOUNT");
            }
            return 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void scannedItemsAreAddedToThePacketAndAnAskedAmountIsSentBack() {
        // The cancel test shows this barcode at 10 in the packet, going to 9, so one read here
        // brings it to 11.
        scan("8690000000011");
        TestSupport.waitFor(() -> amount("8690000000011") == 11);

        // This barcode asks for an amount in one of two units; answering 1 with Convfact2 50 makes
        // the stored amount 54, which is 1 × 50 added to what the packet held.
        scan("8690000000028");
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(screen).getNextStartedActivity();
        assertEquals(AmountDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(2, dialog.getParcelableArrayListExtra("UnitCodeInfos").size());
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("Uomref", 22)
                .putExtra("Amount", 1.0).putExtra("Convfact1", 1.0).putExtra("Convfact2", 50.0));
        TestSupport.waitFor(() -> amount("8690000000028") == 54);
    }

    @Test
    public void emptyingThePacketClearsItAndWaitsForTheNextPacket() {
        // Empty asks for confirmation first; the positive button clears ITEMS, resets the title to
        // the bare packing text and shows message_20 while the screen waits for the next packet.
        screen.findViewById(R.id.emptyPacketButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> packet().length() == 0);
        TestSupport.waitFor(() -> screen.getTitle().toString().equals(screen.getString(R.string.packing)));
        assertEquals(screen.getString(R.string.message_20), ((TextView) screen.findViewById(R.id.messageTextView)).getText().toString());
    }

    @Test
    public void aSingleCancelTakesOneReadOutOfThePacketAndEnds() {
        // In cancel mode one read takes 1 off, so 10 becomes 9; the mode then ends, and the next
        // read adds 1 again.
        screen.findViewById(R.id.cancelButton).performClick();
        scan("8690000000011");
        TestSupport.waitFor(() -> amount("8690000000011") == 9);
        // the next read is added again
        scan("8690000000011");
        TestSupport.waitFor(() -> amount("8690000000011") == 10);
    }
}
