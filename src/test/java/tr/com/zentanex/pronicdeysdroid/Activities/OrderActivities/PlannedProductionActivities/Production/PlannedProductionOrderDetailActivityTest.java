package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import app.orders.model.UnitCodeInfo;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The planned detail base (PlannedBaseOrderDetailActivity) through the planned production screen. */
@RunWith(RobolectricTestRunner.class)
public class PlannedProductionOrderDetailActivityTest {

    private ErpStandIn erp;
    private PlannedProductionOrderDetailActivity detail;

    @Before
    public void openOrder() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.viewMode = ScannerBrand.Newland;
        AppSettings.responseListener = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.responseListener.checkConnection();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlannedProductionOrderDetailActivity.class)
                .putExtra("Trcode", 13).putExtra("TitleId", R.string.planning_production).putExtra("Moduleref", 113)
                .putExtra("Pprodordficheref", 1014).putExtra("Itemname", "Çalışma Masası").putExtra("Status", 0);
        detail = Robolectric.buildActivity(PlannedProductionOrderDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> lines().getAdapter() != null && lines().getAdapter().getCount() == 2);
    }

    private ListView lines() {
        return detail.findViewById(R.id.detailListView);
    }

    /** A read of the hardware scanner, as the scanner app broadcasts it. */
    private void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT).putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
    }

    /** What the stand-in has booked on the order's line so far. */
    private double read(int index) {
        try {
            for (int i = 0; ; i++) {
                JSONObject order = erp.data().getJSONArray("orders").getJSONObject(i);
                if (order.optInt("PPRODORDFICHEREF") == 1014)
                    return order.getJSONArray("LINES").getJSONObject(index).getDouble("STLAMOUNT");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void scansAreBookedOnTheOrderAndTheListReloadsReadyForTheNextScan() throws Exception {
        scan("8690000000011");
        TestSupport.waitFor(() -> detail.findViewById(R.id.complateButton).getVisibility() == View.VISIBLE);
        assertEquals(1, read(0), 0);
        // The reply 0 moved the order on (continue gives way to complete) and re-armed the scanner.
        assertEquals(View.GONE, detail.findViewById(R.id.continueButton).getVisibility());
        scan("8690000000011");
        TestSupport.waitFor(() -> read(0) == 2);
    }

    @Test
    public void replyCodeElevenAsksForTheAmountAndOtherCodesShowTheirError() throws Exception {
        scan("8690000000042");
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent amountDialog = shadowOf(detail).peekNextStartedActivityForResult().intent;
        assertEquals(AmountDialogActivity.class.getName(), amountDialog.getComponent().getClassName());
        ArrayList<UnitCodeInfo> units = amountDialog.getParcelableArrayListExtra("UnitCodeInfos");
        assertEquals("LT", units.get(0).code);
        assertEquals(0, read(1), 0);

        shadowOf(detail).receiveResult(amountDialog, Activity.RESULT_OK, new Intent().putExtra("Uomref", 31)
                .putExtra("Amount", 3.0).putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        TestSupport.waitFor(() -> read(1) == 3);

        scan("4000000000000");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(detail.getString(R.string.result_77),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }
}
