package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransferControl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.constants.ScannerBrand;
import app.orders.model.OrderLine;
import app.scan.config.ScanBroadcastKeys;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** AMK-0001 (20 of HM-001, 24 of HM-002) opened with the control list's Start button. */
@RunWith(RobolectricTestRunner.class)
public class DepotTransferControlDetailActivityTest {

    private ErpStandIn erp;
    private DepotTransferControlDetailActivity detail;

    @Before
    public void openFromTheList() throws Exception {
        erp = TestSupport.loggedIn();
        // The scanner brand and connection are set before the list is built, so both screens start
        // with them in place.
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner.checkConnection();
        DepotTransferControlListActivity list = Robolectric.buildActivity(DepotTransferControlListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.orderListView);
        // The list loads in the background, so the test polls until the adapter holds exactly the
        // one order; this list keeps its New button hidden.
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
        assertEquals(View.GONE, list.findViewById(R.id.newButton).getVisibility());
        list.findViewById(R.id.startButton).performClick();
        // Robolectric records the start instead of running it, so the intent is checked and then
        // used to build the detail with whatever extras the list put on it.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(DepotTransferControlDetailActivity.class.getName(), opened.getComponent().getClassName());
        detail = Robolectric.buildActivity(DepotTransferControlDetailActivity.class, opened).setup().get();
        // The detail loads its lines asynchronously; the title check shows the order number
        // AMK-0001 reached it through the intent.
        TestSupport.waitFor(() -> lines().getAdapter() != null && lines().getCount() == 2);
        assertEquals(detail.getString(R.string.depot_transfer_control) + " - AMK-0001", detail.getTitle().toString());
    }

    private ListView lines() {
        return detail.findViewById(R.id.detailListView);
    }

    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** The read amount of the order's line on the stand-in, and as the screen shows it. */
    private double read(int line) {
        try {
            JSONArray orders = erp.data().getJSONArray("orders");
            // The loop has no bound: if no order has LOGICALREF 61, getJSONObject throws past the
            // end and the catch turns that into an assertion failure rather than an endless loop.
            for (int i = 0; ; i++)
                if (orders.getJSONObject(i).getInt("LOGICALREF") == 61)
                    return orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(line).getDouble("STLAMOUNT");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private double shown(int line) {
        // Reads the JSON behind the adapter row; optDouble gives NaN when STLAMOUNT is missing,
        // and NaN never equals a waited-for number.
        return ((OrderLine) lines().getItemAtPosition(line)).json.optDouble("STLAMOUNT");
    }

    /** The message of the last dialog shown that is not a progress dialog. */
    private static String error() {
        // Walks the shown dialogs from newest to oldest, so a progress dialog opened after the
        // error does not hide it; with only progress dialogs it returns null, which the caller's
        // equals treats as no match yet.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (!(shown.get(i) instanceof ProgressDialog))
                return ((TextView) shown.get(i).findViewById(android.R.id.message)).getText().toString();
        return null;
    }

    @Test
    public void itemAndPacketReadsAreCheckedAndTheCancelModeDeletesThemAgain() {
        scan("8690000000011");
        TestSupport.waitFor(() -> shown(0) == 1);
        scan("PK0001");
        TestSupport.waitFor(() -> shown(0) == 11 && shown(1) == 4);
        assertEquals(11, read(0), 0);

        // a single cancel deletes one read: here the packet's
        detail.findViewById(R.id.cancelButton).performClick();
        scan("PK0001");
        TestSupport.waitFor(() -> shown(0) == 1 && shown(1) == 0);
        detail.findViewById(R.id.cancelButton).performClick();
        scan("8690000000011");
        TestSupport.waitFor(() -> shown(0) == 0);
        assertEquals(0, read(0), 0);

        // the next cancel finds no read of the barcode left
        detail.findViewById(R.id.cancelButton).performClick();
        scan("8690000000011");
        // the list's reload shows its progress dialog after the error's
        TestSupport.waitFor(() -> detail.getString(R.string.result_1).equals(error()));
    }

    private Intent started(Class<?> dialog) {
        // Waits until the detail has started a dialog screen, consumes that intent and checks
        // which class it targets.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(dialog.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aPartialReadAsksForTheAmountAndABarcodeOfTwoItemsForTheItem() {
        detail.findViewById(R.id.partialButton).performClick();
        scan("8690000000035");
        Intent amount = started(AmountDialogActivity.class);
        assertEquals(24, amount.getDoubleExtra("MaxAmount", 0), 0);
        shadowOf(detail).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 21)
                .putExtra("Amount", 6.0).putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        TestSupport.waitFor(() -> shown(1) == 6);

        scan("8690000000066");
        Intent selection = started(ItemSelectionWithBarcodeDialogActivity.class);
        shadowOf(detail).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("Itemref", 1).putExtra("Variantref", 0));
        // HM-001 is an untracked item of the order, so the chosen item's read needs no amount
        TestSupport.waitFor(() -> shown(0) == 1);
    }
}
