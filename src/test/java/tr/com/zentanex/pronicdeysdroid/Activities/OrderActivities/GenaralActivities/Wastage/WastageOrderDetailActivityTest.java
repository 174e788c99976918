package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Wastage;

import static org.junit.Assert.assertEquals;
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
import app.orders.model.OrderLine;
import app.orders.model.UnitCodeInfo;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ItemSelectionWithBarcodeDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The detail base (OrderDetailBaseActivity) through the wastage screen, opened as its list opens it. */
@RunWith(RobolectricTestRunner.class)
public class WastageOrderDetailActivityTest {

    private ErpStandIn erp;
    private WastageOrderDetailActivity detail;

    @Before
    public void openOrder() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
        // Orderficheref 12 must match the LOGICALREF that order() looks for, and TitleId with
        // Ficheno form the title the first test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WastageOrderDetailActivity.class)
                .putExtra("Trcode", 11).putExtra("Iocode", 4).putExtra("Moduleref", 106).putExtra("TitleId", R.string.wastage)
                .putExtra("Orderficheref", 12).putExtra("Stficheref", 0).putExtra("Clientref", 0).putExtra("Ficheno", "FIR-0001")
                .putExtra("Branch", 0).putExtra("Sourceindex", 0);
        detail = Robolectric.buildActivity(WastageOrderDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> lines().getAdapter() != null && lines().getAdapter().getCount() == 1);
    }

    private ListView lines() {
        return detail.findViewById(R.id.detailListView);
    }

    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT).putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** The dialog screen the detail started for a result, once the check has answered. */
    private Intent started() {
        // Waits for the check's answer to start a dialog for a result and consumes it, so each
        // call returns the next such dialog.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        return shadowOf(detail).getNextStartedActivityForResult().intent;
    }

    /** The stand-in's order FIR-0001, with what the app has posted. */
    private JSONObject order() throws Exception {
        JSONArray orders = erp.data().getJSONArray("orders");
        // The loop has no bound; past the end getJSONObject throws a JSONException, which order()
        // passes up to the test as an error.
        for (int i = 0; ; i++)
            if (orders.getJSONObject(i).getInt("LOGICALREF") == 12)
                return orders.getJSONObject(i);
    }

    private double booked() throws Exception {
        return order().getJSONArray("LINES").getJSONObject(0).getDouble("STLAMOUNT");
    }

    @Test
    public void anAmountAnswerOpensTheAmountDialogWhoseAmountIsBookedOnTheOrderAndShownAfterTheReload() throws Exception {
        assertEquals(detail.getString(R.string.wastage) + " - FIR-0001", detail.getTitle().toString());
        // The amount dialog lists LT as its first unit with MaxAmount 2, and nothing is booked
        // before it answers.
        scan("8690000000042");
        Intent amountDialog = started();
        assertEquals(AmountDialogActivity.class.getName(), amountDialog.getComponent().getClassName());
        ArrayList<UnitCodeInfo> units = amountDialog.getParcelableArrayListExtra("UnitCodeInfos");
        assertEquals("LT", units.get(0).code);
        assertEquals(2, amountDialog.getDoubleExtra("MaxAmount", 0), 0);
        assertEquals(0, booked(), 0);

        shadowOf(detail).receiveResult(amountDialog, Activity.RESULT_OK, new Intent().putExtra("Uomref", 31)
                .putExtra("Amount", 1.5).putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        TestSupport.waitFor(() -> ((OrderLine) lines().getItemAtPosition(0)).json.optDouble("STLAMOUNT") == 1.5);
        assertEquals(1.5, booked(), 0);
        JSONObject scan = order().getJSONArray("SCANS").getJSONObject(0);
        assertEquals("8690000000042", scan.getString("BARCODE"));
    }

    @Test
    public void aBarcodeOfTwoItemsAsksForTheItemAndAnUnknownOneShowsTheErrorCode() throws Exception {
        scan("8690000000066");
        Intent selection = started();
        assertEquals(ItemSelectionWithBarcodeDialogActivity.class.getName(), selection.getComponent().getClassName());
        assertEquals("8690000000066", selection.getStringExtra("Barcode"));
        // The chosen item goes back to the check, which asks for the lot item's amount.
        shadowOf(detail).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("Itemref", 3).putExtra("Variantref", 0));
        // The second started() waits for the amount dialog that the chosen lot item leads to.
        assertEquals(AmountDialogActivity.class.getName(), started().getComponent().getClassName());

        scan("8690000000011");
        // This barcode is refused with result_1; the wait skips any progress dialog, and nothing
        // is booked.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.result_1),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, booked(), 0);
    }

    @Test
    public void aPacketWithAnItemNotOnTheOrderListsThatBarcodeAndBooksTheRest() throws Exception {
        scan("PK0002");
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent errors = shadowOf(detail).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), errors.getComponent().getClassName());
        ArrayList<BarcodeResult> results = errors.getParcelableArrayListExtra("BarcodeResults");
        assertEquals(1, results.size());
        assertEquals("8690000000028", results.get(0).barcode);
        assertEquals(5, booked(), 0);
    }
}
