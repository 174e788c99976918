/*
 * Tests the buying order picking list through its base class. A row's Start opens the detail for a
 * result with request code PICK_ORDER and the order's extras. New runs NewOrderWizardActivity step
 * by step (warehouse, client, pay plan, trade group), and the list uses its result to add an order
 * on the server. clientStep builds the wizard from the intent the list started and moves it past
 * the warehouse step. The second test checks that an empty client search still lets the wizard go
 * on.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingOrderPicking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import app.orders.enums.KeyCodes;
import app.orders.enums.RequestCodes;
import app.orders.enums.ViewModes;
import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.NewOrderWizardActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The list base app.order.base.BaseOrderListActivity through the buying order picking list, with the wizard's steps. */
@RunWith(RobolectricTestRunner.class)
public class BuyingOrderPickingListActivityTest {

    /** The wizard that the list's New opened, moved on from its warehouse step to the client step. */
    private static NewOrderWizardActivity clientStep(Intent started) {
        NewOrderWizardActivity wizard = Robolectric.buildActivity(NewOrderWizardActivity.class, started).setup().get();
        // Next is pressed only once the warehouse field shows text, that is after the warehouses
        // have loaded.
        TestSupport.waitFor(() -> ((TextView) wizard.findViewById(R.id.warehousesSpinner)).getText().length() > 0);
        wizard.findViewById(R.id.nextButton).performClick();
        // The client step is showing once its search field exists.
        TestSupport.waitFor(() -> wizard.findViewById(R.id.searchEditText) != null);
        return wizard;
    }

    @Test
    public void rowsOpenTheirDetailAndAWizardOrderIsListed() throws Exception {
        ErpStandIn erp = TestSupport.loggedIn();
        // The list is built with the list mode parameter at ViewModes.FULL and a scanner monitor
        // set in AppSettings.
        TestSupport.parameter(KeyCodes.listModeKey, ViewModes.FULL);
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        BuyingOrderPickingListActivity list = Robolectric.buildActivity(BuyingOrderPickingListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        // One order, SAT-0063, is listed.
        assertEquals(1, rows.getAdapter().getCount());

        list.findViewById(R.id.startButton).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BuyingOrderPickingDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The detail is started for a result under PICK_ORDER, with the order's reference, client
        // reference, fiche number and client name.
        assertEquals(RequestCodes.PICK_ORDER, detail.requestCode);
        assertEquals(63, detail.intent.getIntExtra("Orficheref", 0));
        assertEquals(3, detail.intent.getIntExtra("Clientref", 0));
        assertEquals("SAT-0063", detail.intent.getStringExtra("Ficheno"));
        assertEquals("Kaya Metal San.", detail.intent.getStringExtra("ClientName"));

        // New: warehouse, client, pay plan and trade group steps; the client's pay plan and trade
        // group are preset on their steps.
        list.findViewById(R.id.newButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        NewOrderWizardActivity wizard = clientStep(started.intent);
        EditText search = wizard.findViewById(R.id.searchEditText);
        ListView clients = wizard.findViewById(R.id.selectionListView);
        // Searching "120" finds two clients, and the second row is clicked.
        SalesDetails.type(search, "120");
        TestSupport.waitFor(() -> clients.getAdapter() != null && clients.getAdapter().getCount() == 2);
        shadowOf(clients).performItemClick(1);
        // a new search's list starts at its first row, whatever row the last one had
        SalesDetails.type(search, "Kaya");
        // The "Kaya" search finds one client; Next takes row 0 of this list, client 3, as the
        // result extras show.
        TestSupport.waitFor(() -> clients.getAdapter().getCount() == 1);
        wizard.findViewById(R.id.nextButton).performClick();
        // The pay plan step is ready when its field exists and shows the plan preset from client
        // 3.
        TestSupport.waitFor(() -> wizard.findViewById(R.id.payPlansSpinner) != null
                && ((TextView) wizard.findViewById(R.id.payPlansSpinner)).getText().length() > 0);
        wizard.findViewById(R.id.nextButton).performClick();
        TestSupport.waitFor(() -> wizard.findViewById(R.id.tradeGroupsSpinner) != null
                && ((TextView) wizard.findViewById(R.id.tradeGroupsSpinner)).getText().length() > 0);
        wizard.findViewById(R.id.startButton).performClick();
        // Client 3, pay plan 1 and trade group 2 come back: the chosen client and its presets.
        Intent result = shadowOf(wizard).getResultIntent();
        assertEquals(3, result.getIntExtra("Clientref", 0));
        assertEquals(1, result.getIntExtra("Paydefref", 0));
        assertEquals(2, result.getIntExtra("TradeGroupref", 0));

        // The wizard's result is handed to the list, which adds the order on the server and
        // reloads to two rows.
        shadowOf(list).receiveResult(started.intent, shadowOf(wizard).getResultCode(), result);
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        JSONArray orders = erp.data().getJSONArray("orders");
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        // The server's last order carries module 132, client 3, branch 0 and trade group 2 from
        // the wizard.
        assertEquals(132, order.getInt("MODULEREF"));
        assertEquals(3, order.getInt("CLIENTREF"));
        assertEquals(0, order.getInt("BRANCH"));
        assertEquals(2, order.getInt("TRADEGROUPREF"));
    }

    /** A client search that finds none leaves no client chosen, and Next goes on to the pay plan step. */
    @Test
    public void aClientSearchWithoutRowsChoosesNone() throws Exception {
        TestSupport.loggedIn();
        // Here the list serves only to start the wizard, so no parameters or scanner are set.
        BuyingOrderPickingListActivity list = Robolectric.buildActivity(BuyingOrderPickingListActivity.class).setup().get();
        list.findViewById(R.id.newButton).performClick();
        NewOrderWizardActivity wizard = clientStep(shadowOf(list).getNextStartedActivityForResult().intent);
        ListView clients = wizard.findViewById(R.id.selectionListView);
        // "zzz" matches no client.
        SalesDetails.type((EditText) wizard.findViewById(R.id.searchEditText), "zzz");
        TestSupport.waitFor(() -> clients.getAdapter() != null && clients.getAdapter().getCount() == 0);
        wizard.findViewById(R.id.nextButton).performClick();
        // Reaching the pay plan step shows that Next works with no client chosen.
        TestSupport.waitFor(() -> wizard.findViewById(R.id.payPlansSpinner) != null);
    }
}
