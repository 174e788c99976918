/*
 * Tests the purchase order list: loading rows, creating an order through New and the wizard,
 * reading barcodes into a new order, and opening an order from scanned text. Parameters set with
 * TestSupport.parameter before open() decide how the screen behaves. With the trCode parameter at
 * ScanResult.success, New is used. With listMode at DialogResult.confirmed, scanned text is
 * treated as a fiche number. With trCode at ScanResult.warning, scanned text is treated as an
 * order barcode and New is hidden. open() waits only for an adapter, so tests wait again for the
 * row counts they need.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.Buying;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.constants.DialogResult;
import app.constants.ResultCodes;
import app.constants.ScanResult;
import app.model.OrderListItem;
import app.orders.model.OrderLine;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingScreens;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The purchase order list as the Buying tab's card starts it; its parameters choose New and the scan route. */
@RunWith(RobolectricTestRunner.class)
public class BuyingOrderListActivityTest {

    private static ListView rows(BuyingOrderListActivity list) {
        return list.findViewById(R.id.buyingListView);
    }

    /**
     * Returns as soon as the list has an adapter; callers that need a given row count wait for it
     * themselves.
     */
    private static BuyingOrderListActivity open() {
        BuyingOrderListActivity list = Robolectric.buildActivity(BuyingOrderListActivity.class).setup().get();
        TestSupport.waitFor(() -> rows(list).getAdapter() != null);
        return list;
    }

    @Test
    public void thePurchaseOrdersAreListedAndNewAddsOneFromTheWizard() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        TestSupport.parameter(ResultCodes.trCodeParamCode, ScanResult.success);
        BuyingOrderListActivity list = open();
        // Two orders load, and the second row carries fiche SAS-0002.
        assertEquals(2, rows(list).getAdapter().getCount());
        assertEquals("SAS-0002", ((OrderListItem) rows(list).getItemAtPosition(1)).ficheNo);

        list.findViewById(R.id.newButton).performClick();
        // BuyingScreens.newOrderFor runs the wizard for the client found by "Kaya", after which
        // the list reloads to three rows.
        BuyingScreens.newOrderFor(list, "Kaya");
        TestSupport.waitFor(() -> rows(list).getAdapter().getCount() == 3);
        // The new order is the last entry of the server's "orders" array, with module 101, TRCODE
        // 1 and client 3. Its fiche number is the list's third row.
        JSONArray orders = erp.data().getJSONArray("orders");
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        assertEquals(101, order.getInt("MODULEREF"));
        assertEquals(1, order.getInt("TRCODE"));
        assertEquals(3, order.getInt("CLIENTREF"));
        assertEquals(order.getString("FICHENO"), ((OrderListItem) rows(list).getItemAtPosition(2)).ficheNo);
    }

    @Test
    public void aNewOrderGetsTheLineOfAnItemReadIntoItAndLaterReadsAddToIt() throws Exception {
        TestSupport.loggedIn();
        TestSupport.parameter(ResultCodes.trCodeParamCode, ScanResult.success);
        BuyingOrderListActivity list = open();
        list.findViewById(R.id.newButton).performClick();
        BuyingScreens.newOrderFor(list, "Kaya");
        TestSupport.waitFor(() -> rows(list).getAdapter().getCount() == 3);
        // The third row, the new order, is selected before Start, so the detail opens for it.
        shadowOf(rows(list)).performItemClick(2);
        list.findViewById(R.id.startButton).performClick();
        BuyingOrderDetailActivity detail = SalesDetails.open(BuyingOrderDetailActivity.class, shadowOf(list).getNextStartedActivity());
        ListView lines = detail.findViewById(R.id.detailListView);

        // two reads of a box of 50 make one line of 100
        SalesDetails.type(detail, "8690000000035");
        TestSupport.waitFor(() -> lines.getCount() == 1);
        SalesDetails.type(detail, "8690000000035");
        TestSupport.waitFor(() -> ((OrderLine) lines.getItemAtPosition(0)).json.optDouble("STLAMOUNT") == 100);
        // The second read adds to the existing line rather than adding a new one, so the count
        // stays at 1.
        assertEquals(1, lines.getCount());
    }

    @Test
    public void aScannedOrderNumberOpensTheOrderThroughTheRouteTheParametersChoose() throws Exception {
        TestSupport.loggedIn();
        // List mode 1: the text is a fiche number (orderficheinsertbylogo).
        TestSupport.parameter(ResultCodes.listModeCode, DialogResult.confirmed);
        BuyingOrderListActivity list = open();
        SalesDetails.type(list, "SAS-0002");
        Intent detail = BuyingScreens.started(list).intent;
        assertEquals(BuyingOrderDetailActivity.class.getName(), BuyingScreens.screen(detail));
        // SAS-0002 opens with Orderficheref 2 and Sourceindex 2.
        assertEquals(2, detail.getIntExtra("Orderficheref", 0));
        assertEquals(2, detail.getIntExtra("Sourceindex", 0));

        // Trcode parameter 2: the text is a purchase order's barcode (orderficheinsertbybarcode);
        // New stays hidden.
        TestSupport.parameter(ResultCodes.listModeCode, 0);
        TestSupport.parameter(ResultCodes.trCodeParamCode, ScanResult.warning);
        // A new list is built so that it is created with the changed parameters; the first list is
        // left as it was.
        BuyingOrderListActivity byBarcode = open();
        assertEquals(View.GONE, byBarcode.findViewById(R.id.newButton).getVisibility());
        // Scanning SAS-0001 here opens order 1 through the barcode route.
        SalesDetails.type(byBarcode, "SAS-0001");
        assertEquals(1, BuyingScreens.started(byBarcode).intent.getIntExtra("Orderficheref", 0));
        // A return order is no purchase order: its result code is shown.
        SalesDetails.type(byBarcode, "SIA-0001");
        // The return order's result 2 is shown as the result_2 string in a dialog, and no detail
        // is opened.
        assertEquals(byBarcode.getString(R.string.result_2), BuyingScreens.dialogMessage());
    }
}
