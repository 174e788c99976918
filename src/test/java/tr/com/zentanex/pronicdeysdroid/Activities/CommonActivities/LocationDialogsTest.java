/*
 * Covers the location and packet dialogs with a connected scanner: a location picked from the
 * warehouse list, a location scanned, and a packet barcode scanned with its lock. Each test reads
 * the result code and result intent from the dialog's shadow.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LocationDialogsTest {

    @Before
    public void login() throws Exception {
        TestSupport.loggedIn();
        // Connects the scanner so the broadcasts sent by HardwareScanner.read reach the open
        // dialog.
        HardwareScanner.connect();
    }

    /**
     * Branch and Sourceindex stay 0 in both uses; only ShowLocationListParam changes between the
     * list test and the scan test.
     */
    private static Intent locationIntent(boolean showList) {
        // as the sales return detail screen opens it
        return new Intent(RuntimeEnvironment.getApplication(), LocationDialogActivity.class)
                .putExtra("Branch", 0).putExtra("Sourceindex", 0).putExtra("ShowLocationListParam", showList);
    }

    @Test
    public void aLocationIsPickedFromTheWarehouseList() {
        Activity dialog = Robolectric.buildActivity(LocationDialogActivity.class, locationIntent(true)).setup().get();
        ListView list = dialog.findViewById(R.id.locationListView);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // The warehouse list holds two locations, and row 1 is A-01-02.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        ((CheckBox) dialog.findViewById(R.id.lockLacationCheckBox)).setChecked(true);
        dialog.findViewById(R.id.okButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("A-01-02", shadowOf(dialog).getResultIntent().getStringExtra("LocationCode"));
        assertTrue(shadowOf(dialog).getResultIntent().getBooleanExtra("IsLocked", false));
    }

    @Test
    public void aScannedLocationCodeIsReturned() {
        Activity dialog = Robolectric.buildActivity(LocationDialogActivity.class, locationIntent(false)).setup().get();
        // read idles the main looper after sending the broadcast. So by the asserts the dialog has
        // already taken the scan and finished, without any OK click.
        HardwareScanner.read("K-09-09");

        assertTrue(dialog.isFinishing());
        assertEquals("K-09-09", shadowOf(dialog).getResultIntent().getStringExtra("LocationCode"));
    }

    @Test
    public void aScannedPacketBarcodeIsReturnedWithTheLock() {
        Activity dialog = Robolectric.buildActivity(PacketDialogActivity.class).setup().get();
        ((CheckBox) dialog.findViewById(R.id.lockPacketCheckBox)).setChecked(true);
        HardwareScanner.read("PKT-0001");

        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("PKT-0001", shadowOf(dialog).getResultIntent().getStringExtra("PacketBarcode"));
        assertTrue(shadowOf(dialog).getResultIntent().getBooleanExtra("IsLocked", false));
    }
}
