/*
 * Covers the planned wastage detail screen, reached two ways against the ErpStandIn. openFirstRow
 * builds a given list screen, starts its first row and builds the given detail from the intent the
 * list started. The first test uses it on the wastage list and drives one scan through the amount
 * dialog to completion. The second opens a planned production detail and creates a wastage order
 * from its menu through NewOrderWizardActivity. It then checks that the production screen starts
 * this wastage detail for the new order.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Wastage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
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
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.AmountDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production.PlannedProductionOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.PlannedProductionActivities.Production.PlannedProductionOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlannedWastageOrderDetailActivityTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
    }

    /** The detail of the list's first row, opened as the list opens it. */
    private Activity openFirstRow(Class<? extends Activity> listScreen, Class<? extends Activity> detailScreen) {
        Activity list = Robolectric.buildActivity(listScreen).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        list.findViewById(R.id.startButton).performClick();
        Activity detail = Robolectric.buildActivity(detailScreen, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null);
        return detail;
    }

    /** HM-003 is tracked by lot, so its amount is asked for; the first read moves the order on to complete. */
    @Test
    public void theListedOrderTakesTheAskedAmountAndIsCompleted() throws Exception {
        Activity detail = openFirstRow(PlannedWastageOrderListActivity.class, PlannedWastageOrderDetailActivity.class);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.continueButton).getVisibility());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, "8690000000042"));
        // The scan starts AmountDialogActivity for a result, so the test waits for that start and
        // answers it with 2.0 in unit 31, with both conversion factors 1.0.
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent amount = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AmountDialogActivity.class.getName(), amount.getComponent().getClassName());
        shadowOf(detail).receiveResult(amount, Activity.RESULT_OK, new Intent().putExtra("Uomref", 31)
                .putExtra("Amount", 2.0).putExtra("Convfact1", 1.0).putExtra("Convfact2", 1.0));
        JSONObject order = erp.order(1017);
        TestSupport.waitFor(() -> order.optJSONArray("LINES").optJSONObject(0).optDouble("STLAMOUNT") == 2);
        TestSupport.waitFor(() -> detail.findViewById(R.id.complateButton).getVisibility() == View.VISIBLE);

        detail.findViewById(R.id.complateButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(2, order.getInt("STATUS"));
    }

    /** The planned production screen's menu creates a wastage order for its product and opens it here. */
    @Test
    public void aWastageOrderCreatedFromAPlannedProductionOrderOpensHere() throws Exception {
        Activity production = openFirstRow(PlannedProductionOrderListActivity.class, PlannedProductionOrderDetailActivity.class);
        // The menu item starts the wizard for a result; the wizard is built from that intent, and
        // its Start is pressed once a warehouse is shown.
        shadowOf(production).clickMenuItem(R.id.wastageOrderCreateOpenMenuItem);
        Intent started = shadowOf(production).getNextStartedActivityForResult().intent;
        NewOrderWizardActivity wizard = Robolectric.buildActivity(NewOrderWizardActivity.class, started).setup().get();
        TextView warehouse = wizard.findViewById(R.id.warehousesSpinner);
        TestSupport.waitFor(() -> warehouse.getText().length() > 0);
        wizard.findViewById(R.id.startButton).performClick();
        // The wizard's result goes back to the production screen, which is then expected to start
        // the wastage detail.
        shadowOf(production).receiveResult(started, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());

        // The wait checks the class name, so it passes only when the next queued start is the
        // wastage detail; that start is then taken off the queue.
        TestSupport.waitFor(() -> shadowOf(production).peekNextStartedActivity() != null
                && shadowOf(production).peekNextStartedActivity().getComponent().getClassName().equals(PlannedWastageOrderDetailActivity.class.getName()));
        Intent wastage = shadowOf(production).getNextStartedActivity();
        // The created order is the last entry of orders, with MODULEREF 117 and ITEMREF 4, and its
        // PPRODORDFICHEREF is the one the wastage detail was started with.
        JSONArray orders = erp.data().getJSONArray("orders");
        JSONObject created = orders.getJSONObject(orders.length() - 1);
        assertEquals(117, created.getInt("MODULEREF"));
        assertEquals(4, created.getInt("ITEMREF"));
        assertEquals(created.getInt("PPRODORDFICHEREF"), wastage.getIntExtra("Pprodordficheref", 0));
        Activity detail = Robolectric.buildActivity(PlannedWastageOrderDetailActivity.class, wastage).setup().get();
        // Here the title ends in the new order's FICHENO, not in the fixed suffix the consume and
        // depot transfer tests expect.
        assertEquals(detail.getString(R.string.planning_wastage) + " - " + created.getString("FICHENO"), detail.getTitle().toString());
    }
}
