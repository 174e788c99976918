/*
 * Drives the quick production order detail through Robolectric from the first row of its list and
 * checks its effects on order 10 in the ErpStandIn data. The list starts this detail for result,
 * so setup reads the intent from the for-result queue. Each test begins in production mode, and
 * seek bar progress 0 switches to consume lines. Tests book scans in each mode and take a read
 * back in cancel mode. They also complete the order through a confirmation dialog and add a
 * consume line through the item selection dialog, after production mode has refused the add.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.ProductionActivities.QuickProduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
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
import app.core.shared.orders.enums.SubStatus;
import app.orders.model.OrderLine;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/**
 * The quick production order detail, opened from a row of its list as the list opens it. It
 * starts on the order's production lines; the seek bar switches to its consume or wastage lines.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickProductionOrderDetailActivityTest {

    private ErpStandIn erp;
    private QuickProductionOrderDetailActivity detail;
    private ListView lines;

    @Before
    public void openTheListsRow() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        // The monitor checks its connection before the list is built, so the scanner state is set
        // when the activities start.
        AppSettings.scanner.checkConnection();
        QuickProductionOrderListActivity list = Robolectric.buildActivity(QuickProductionOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(0);
        list.findViewById(R.id.startButton).performClick();
        // The intent comes from the list's for-result queue, because the list starts this detail
        // with startActivityForResult.
        detail = Robolectric.buildActivity(QuickProductionOrderDetailActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null);
    }

    /**
     * Scans reach the detail as application broadcasts of ACTION_SEND_SCAN_RESULT, with the
     * barcode under EXTRA_SCAN_BARCODE.
     */
    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** The stand-in's line of the order. */
    private JSONObject line(int lineRef) throws Exception {
        // Order 10 is fixed. An unknown lineRef runs off the LINES array and throws JSONException,
        // which fails the test.
        JSONArray orders = erp.data().getJSONArray("orders");
        for (int i = 0; ; i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == 10)
                for (int j = 0; ; j++)
                    if (orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(j).getInt("ORDERLINEREF") == lineRef)
                        return orders.getJSONObject(i).getJSONArray("LINES").getJSONObject(j);
    }

    @Test
    public void theRowOpensItsOrdersProductionLines() {
        assertEquals(1, lines.getAdapter().getCount());
        // In production mode the only line shown is 1002, and both the mode selector and the
        // complete button are visible.
        assertEquals(1002, ((OrderLine) lines.getAdapter().getItem(0)).orderLineRef);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.moduleSelectLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.complateButton).getVisibility());
    }

    @Test
    public void aScanIsBookedOnTheProductionLine() throws Exception {
        scan("8690000000059");
        JSONObject line = line(1002);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    @Test
    public void inConsumeModeTheConsumeLinesShowAndTakeTheScans() throws Exception {
        ((SeekBar) detail.findViewById(R.id.moduleSelectSeekBar)).setProgress(0);
        TestSupport.waitFor(() -> ((OrderLine) lines.getAdapter().getItem(0)).orderLineRef == 1001);
        scan("8690000000011");
        JSONObject line = line(1001);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    @Test
    public void aScanInCancelModeTakesTheReadBack() throws Exception {
        scan("8690000000059");
        JSONObject line = line(1002);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
        detail.findViewById(R.id.cancelButton).performClick();
        scan("8690000000059");
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 0);
    }

    @Test
    public void completingSetsTheSubStatusAndClosesTheScreen() throws Exception {
        // Completion asks for confirmation first; the positive button of the latest AlertDialog
        // confirms it.
        detail.findViewById(R.id.complateButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The detail finishes with RESULT_OK once completion is done, which the list, having
        // started it for result, receives.
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The order has items read with the terminal, so it is completed with that sub status.
        JSONArray orders = erp.data().getJSONArray("orders");
        // SUBSTATUS is stored as an int and compared with the SubStatus.WITH_STC_ITEMS constant
        // for order 10.
        for (int i = 0; i < orders.length(); i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == 10)
                assertEquals(SubStatus.WITH_STC_ITEMS, orders.getJSONObject(i).getInt("SUBSTATUS"));
    }

    /** Lines are added to the consume and wastage lines only; in production mode the item selection is refused. */
    @Test
    public void anItemChosenWithItsAmountIsAddedAsAConsumeLine() throws Exception {
        shadowOf(detail).clickMenuItem(R.id.addItemMenuItem);
        TextView refused = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(detail.getString(R.string.message_57), refused.getText().toString());
        // A refused add leaves the for-result queue empty; message_57 appears as the dialog's
        // message text.
        assertNull(shadowOf(detail).peekNextStartedActivityForResult());

        ((SeekBar) detail.findViewById(R.id.moduleSelectSeekBar)).setProgress(0);
        TestSupport.waitFor(() -> ((OrderLine) lines.getAdapter().getItem(0)).orderLineRef == 1001);
        shadowOf(detail).clickMenuItem(R.id.addItemMenuItem);
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        Activity dialog = Robolectric.buildActivity(ItemSelectionDialogActivity.class, started).setup().get();
        ListView items = dialog.findViewById(R.id.itemListView);
        // More than 2 items are needed so that position 2 exists for the click below.
        TestSupport.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() > 2);
        // ListView.performItemClick needs a row view, so getView builds one for position 2, with 2
        // also passed as the id; the test then expects item HM-003.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        ((EditText) dialog.findViewById(R.id.amountEditText)).setText("4");
        dialog.findViewById(R.id.okButton).performClick();
        shadowOf(detail).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        TestSupport.waitFor(() -> lines.getAdapter().getCount() == 2);
        assertEquals("HM-003", ((OrderLine) lines.getAdapter().getItem(1)).code);
        JSONObject added = line(1004);
        assertEquals(12, added.getInt("TRCODE"));
        // The added line is stored as ORDERLINEREF 1004, with TRCODE 12 and AMOUNT set to the 4
        // typed in the dialog.
        assertEquals(4, added.getDouble("AMOUNT"), 0);
    }
}
