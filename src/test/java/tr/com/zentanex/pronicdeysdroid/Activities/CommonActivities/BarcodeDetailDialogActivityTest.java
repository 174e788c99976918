/*
 * Checks BarcodeDetailDialogActivity in two uses. Opened with no extras, it looks up a scanned
 * barcode and lists the item, or shows result_1 when nothing matches. Opened with a caption,
 * prompt, route and REST parameters, as from the packing screen, it sends each barcode to that
 * route, lists the answer and shows the server's result text. Both tests poll with
 * TestSupport.waitFor, because the work finishes after the calls return.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import app.model.Item;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDetailDialogActivityTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        // The ERP data returned here is read later to see what a booking changed.
        erp = TestSupport.loggedIn();
        HardwareScanner.connect();
    }

    @Test
    public void fromTheMenuAScannedBarcodeShowsItsItem() {
        Activity dialog = Robolectric.buildActivity(BarcodeDetailDialogActivity.class).setup().get();
        assertEquals(dialog.getString(R.string.dialogs_barcode_detail), dialog.getTitle().toString());
        HardwareScanner.read("8690000000035");

        ListView list = dialog.findViewById(R.id.resultListView);
        // The list gets its adapter only after the lookup finishes, so reading it any earlier
        // would fail.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        Item item = (Item) list.getAdapter().getItem(0);
        assertEquals("HM-002", item.itemCode);
        assertEquals("KOLI", item.unitCode);

        // a barcode of no item: nothing is listed and that is said
        HardwareScanner.read("0000000000000");
        // Waiting for the list to empty is not enough: the message is read only once the latest
        // dialog is no longer the progress dialog.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(dialog.getString(R.string.result_1),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void fromThePackingScreenTheBarcodeIsCheckedOnItsRoute() throws Exception {
        JSONObject packetLine = erp.data().getJSONArray("packets").getJSONObject(0).getJSONArray("ITEMS").getJSONObject(0);
        // The packet line's amount is taken before the read, so the booking can be checked as
        // exactly one more.
        double before = packetLine.getDouble("AMOUNT");
        // as PackingDetailActivity's barcode detail menu item opens it
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("lgsetref", "1"));
        parameters.add(new NameValuePair("packetref", "1"));
        // The barcode parameter has no value here; the barcode comes from the read that follows.
        parameters.add(new NameValuePair("barcode", null));
        parameters.add(new NameValuePair("repacking", "false"));
        parameters.add(new NameValuePair("terminalref", "1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeDetailDialogActivity.class)
                .putExtra("Caption", "Paketleme").putExtra("Prompt", "PK0001").putExtra("Route", "packing/barcodecheck")
                .putParcelableArrayListExtra("RestParameters", parameters);
        Activity dialog = Robolectric.buildActivity(BarcodeDetailDialogActivity.class, intent).setup().get();
        assertEquals("Paketleme", dialog.getTitle().toString());

        EditText barcode = dialog.findViewById(R.id.barcodeEditText);
        barcode.setText(packetLine.getString("BARCODE"));
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // One booked read adds 1 to the line's AMOUNT in the ERP data.
        TestSupport.waitFor(() -> packetLine.optDouble("AMOUNT") == before + 1);
        // the booked read is listed with that answer
        ListView list = dialog.findViewById(R.id.resultListView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Map<?, ?> read = (Map<?, ?>) list.getItemAtPosition(0);
        // Each list row is a map with BARCODE and RESULT keys; for a booked read, RESULT holds the
        // barcode_booked text.
        assertEquals(packetLine.getString("BARCODE") + " " + dialog.getString(R.string.barcode_booked), read.get("BARCODE") + " " + read.get("RESULT"));

        // a barcode of no item: the server's code 77 is shown
        HardwareScanner.read("0000000000000");
        TestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(dialog.getString(R.string.result_77),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
