/*
 * Tests two dialogs under Robolectric against erp's data. The first is the packet selection
 * screen, which lists an order's packets of one type and returns the picked one. The second is the
 * serial-to-lot link screen, driven by HardwareScanner reads and by the barcode field's Enter key.
 * Each test logs in and connects the scanner first, and the @After puts the static
 * AppSettings.scannerBrand back to None.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.constants.ScannerBrand;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PacketAndLotDialogsTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
        HardwareScanner.connect();
    }

    @After
    public void disconnect() {
        AppSettings.scannerBrand = ScannerBrand.None;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theOrdersPacketsOfTheTypeAreListedAndThePickedOneReturned() {
        // Order fiche 3 and packet type 1 are passed as extras, and the list must then hold
        // exactly two packets.
        Activity screen = Robolectric.buildActivity(SalesPacketSelectionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SalesPacketSelectionActivity.class).putExtra("Orderficheref", 3).putExtra("SalesPacketType", 1).putExtra("SalesPacketName", "Koli")).setup().get();
        ListView list = screen.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getCount());

        // Clicking position 1 and then OK returns the second packet: Logicalref 2 and barcode
        // SP0002.
        shadowOf(list).performItemClick(1);
        screen.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("Logicalref", 0));
        assertEquals("SP0002", shadowOf(screen).getResultIntent().getStringExtra("Barcode"));
    }

    private JSONArray labels() {
        return erp.data().optJSONArray("labels");
    }

    @Test
    public void aSerialShowsItsLotAndIsLinkedToTheScannedOneAndALockedLotLinksTheNextSerials() throws Exception {
        // Started with no extras; the info text asks for a serial (message_28) until one is read.
        Activity screen = Robolectric.buildActivity(SerialBarcodeLotNumberLinkDialogActivity.class).setup().get();
        assertEquals(screen.getString(R.string.message_28), text(screen, R.id.infoTextView));
        HardwareScanner.read("SN0001");
        // Reading SN0001 fills its lot, LOT-A, and the info text moves on to message_29.
        TestSupport.waitFor(() -> text(screen, R.id.lotNumberTextView).equals("LOT-A"));
        assertEquals(screen.getString(R.string.message_29), text(screen, R.id.infoTextView));

        EditText barcode = screen.findViewById(R.id.barcodeEditText);
        // The typed lot is submitted by an Enter key down event rather than by a button.
        barcode.setText("LOT-B");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the stand-in holds the link before the screen has read its reply
        TestSupport.waitFor(() -> "LOT-B".equals(labels().optJSONObject(0).optString("CLIENTLOTNO"))
                && text(screen, R.id.infoTextView).equals(screen.getString(R.string.message_28)));

        ((CheckBox) screen.findViewById(R.id.lockLotNumberCheckBox)).performClick();
        // With the lot locked, SN0002 is linked to LOT-B without any typing; it is the second
        // labels entry, and the title ends with the locked lot.
        HardwareScanner.read("SN0002");
        TestSupport.waitFor(() -> "LOT-B".equals(labels().optJSONObject(1).optString("CLIENTLOTNO")));
        assertTrue(screen.getTitle().toString().endsWith("LOT-B"));

        // Cancel finishes the screen.
        screen.findViewById(R.id.cancelButton).performClick();
        assertTrue(screen.isFinishing());
    }
}
