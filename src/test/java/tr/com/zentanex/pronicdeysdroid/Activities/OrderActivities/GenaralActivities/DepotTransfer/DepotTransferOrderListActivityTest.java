/*
 * Tests the depot transfer list against the ErpStandIn data. The flows covered are creating a
 * transfer through the two-step New wizard, reading barcodes into a new transfer, and opening a
 * transfer from a scanned demand number. newTransfer drives the wizard by hand and delivers its
 * result back to the list. The tests then check the posted order's fields, the lines added by
 * reads, and the started detail intent with its request code. Each test sets its own parameters
 * after logging in and before open(), since the list is built in open().
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.orders.model.OrderLine;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DepotTransferOrderListActivityTest {

    /**
     * Builds the list after the test's parameters are set and waits until its rows have an
     * adapter.
     */
    private DepotTransferOrderListActivity open() {
        DepotTransferOrderListActivity list = Robolectric.buildActivity(DepotTransferOrderListActivity.class).setup().get();
        TestSupport.waitFor(() -> rows(list).getAdapter() != null);
        return list;
    }

    private static ListView rows(DepotTransferOrderListActivity list) {
        return list.findViewById(R.id.orderListView);
    }

    /** The wizard step's warehouse field, once its defaults have loaded. */
    private static AutoCompleteTextView warehouse(NewOrderWizardActivity wizard, int title) {
        TestSupport.waitFor(() -> wizard.getTitle().toString().equals(wizard.getString(title))
                && ((TextView) wizard.findViewById(R.id.warehousesSpinner)).getText().length() > 0);
        return wizard.findViewById(R.id.warehousesSpinner);
    }

    /** Presses New and runs the wizard: the first source warehouse, the second target warehouse. */
    private static void newTransfer(DepotTransferOrderListActivity list) {
        list.findViewById(R.id.newButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        NewOrderWizardActivity wizard = Robolectric.buildActivity(NewOrderWizardActivity.class, started.intent).setup().get();
        // The source step keeps its default, the first warehouse, and Next moves on to the target
        // step.
        warehouse(wizard, R.string.select_source_warehouse);
        wizard.findViewById(R.id.nextButton).performClick();
        AutoCompleteTextView target = warehouse(wizard, R.string.select_target_warehouse);
        // the second warehouse, picked from the field's list
        ListView choices = new ListView(wizard);
        choices.setAdapter(target.getAdapter());
        target.getOnItemClickListener().onItemClick(choices, null, 1, 1);
        wizard.findViewById(R.id.startButton).performClick();
        // The wizard's result is delivered by hand, and the list is expected to reload with the
        // new transfer as a second row.
        shadowOf(list).receiveResult(started.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        TestSupport.waitFor(() -> rows(list).getAdapter().getCount() == 2);
    }

    @Test
    public void newAsksForTheSourceAndTargetWarehouseAndListsTheNewTransfer() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        TestSupport.parameter(ResultCodes.depotTransferModuleType, 1);
        DepotTransferOrderListActivity list = open();
        assertEquals(1, rows(list).getAdapter().getCount());

        newTransfer(list);
        JSONArray orders = erp.data().getJSONArray("orders");
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals(105, order.getInt("MODULEREF"));
        assertEquals(25, order.getInt("TRCODE"));
        // Source index 0 and target index 1 follow from the first and second warehouses picked in
        // the wizard.
        assertEquals(0, order.getInt("SOURCEINDEX"));
        assertEquals(1, order.getInt("DESTINDEX"));
    }

    @Test
    public void aNewTransferGetsTheLineOfAnItemReadIntoItButNotOfAnUnknownBarcode() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        TestSupport.parameter(ResultCodes.depotTransferModuleType, 1);
        DepotTransferOrderListActivity list = open();
        newTransfer(list);
        // Row 1 is the transfer just created; Start opens it.
        shadowOf(rows(list)).performItemClick(1);
        list.findViewById(R.id.startButton).performClick();
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        DepotTransferOrderDetailActivity detail = SalesDetails.open(DepotTransferOrderDetailActivity.class, shadowOf(list).getNextStartedActivity());
        ListView lines = detail.findViewById(R.id.detailListView);

        // A known item's barcode on an empty transfer is expected to add one line with amount 1.
        SalesDetails.type(detail, "8690000000059");
        TestSupport.waitFor(() -> lines.getCount() == 1 && ((OrderLine) lines.getItemAtPosition(0)).json.optDouble("STLAMOUNT") == 1);
        SalesDetails.type(detail, "1234567890128");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(detail.getString(R.string.result_77),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        JSONArray orders = erp.data().getJSONArray("orders");
        assertEquals(1, orders.getJSONObject(orders.length() - 1).getJSONArray("LINES").length());
    }

    @Test
    public void aScannedDemandOpensItsTransferAndAnUnknownOneShowsTheServersCode() throws Exception {
        TestSupport.loggedIn();
        // The parameter is set after login and before the list is built.
        TestSupport.parameter(ResultCodes.depotTransferDocumentKind, 1);
        DepotTransferOrderListActivity list = open();
        EditText barcode = list.findViewById(R.id.barcodeEditText);
        barcode.setText("AMB-0001");
        // Enter submits the demand number AMB-0001 from the list's barcode field.
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(DepotTransferOrderDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The demand is opened for a result with the orderByDemand request code, carrying order 11
        // and module 105.
        assertEquals(RequestCodes.orderByDemand, detail.requestCode);
        assertEquals(11, detail.intent.getIntExtra("Orderficheref", 0));
        assertEquals(105, detail.intent.getIntExtra("Moduleref", 0));

        // a sales order's number is no transfer demand
        barcode.setText("SAT-0001");
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The number of a sales order does not open a transfer; the server's result_2 message is
        // shown instead.
        assertEquals(list.getString(R.string.result_2),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
