/*
 * Robolectric tests that open the bulk sales control detail from a hand-built intent naming a
 * group code rather than one order header. They then check that a barcode read and a chosen
 * vehicle land on order 76 in the test server's data. Reads go through SalesDetails.type, and the
 * vehicle list that the menu starts is driven and answered through SalesDetails.relay.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.BulkSalesControl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.Vehicle.VehicleListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The bulk sales control detail, started with the group its list passes (G-02: SAT-0076). */
@RunWith(RobolectricTestRunner.class)
public class BulkSalesControlOrderDetailActivityTest {

    private BulkSalesControlOrderDetailActivity detail;

    @Before
    public void open() throws Exception {
        // Login has to come before the detail is opened, because opening waits for the detail's
        // lines list to load.
        TestSupport.loggedIn();
        // GroupCode stands where the list-built intents carry Orderficheref, so the detail works
        // on the group's orders. Branch and Sourceindex are both 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BulkSalesControlOrderDetailActivity.class).putExtra("Moduleref", 129)
                .putExtra("TitleId", R.string.bulk_sales_control).putExtra("GroupCode", "G-02").putExtra("Branch", 0).putExtra("Sourceindex", 0);
        detail = SalesDetails.open(BulkSalesControlOrderDetailActivity.class, intent);
    }

    @Test
    public void aReadIsBookedOnTheGroupsOrder() throws Exception {
        SalesDetails.type(detail, "8690000000011");
        // The line object is held live and the read updates it asynchronously, so the check polls
        // it instead of asserting once.
        JSONObject line = SalesDetails.line(76, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    @Test
    public void theChosenVehicleIsPutOnTheGroupsOrders() throws Exception {
        shadowOf(detail).clickMenuItem(R.id.vehicleListMenuItem);
        SalesDetails.relay(detail, VehicleListActivity.class, vehicles -> {
            SalesDetails.type((EditText) vehicles.findViewById(R.id.searchEditText), "06");
            // "06" has to narrow the vehicles to exactly one row before OK, so that OK returns
            // that vehicle.
            TestSupport.waitFor(() -> ((ListView) vehicles.findViewById(R.id.listView)).getCount() == 1);
            vehicles.findViewById(R.id.okButton).performClick();
        });
        JSONObject order = SalesDetails.order(76);
        // Polls until order 76's TRANSREF becomes 2, the value expected from the vehicle matched
        // by "06".
        TestSupport.waitFor(() -> order.optInt("TRANSREF") == 2);
    }
}
