package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPacking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.orders.model.OrderLine;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.SalesPacketSelectionActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The sales packing detail (written new), opened from a row of its list as the list opens it. */
@RunWith(RobolectricTestRunner.class)
public class SalesPackingOrderDetailActivityTest {

    private SalesPackingOrderDetailActivity detail;

    @Before
    public void openTheListsRow() throws Exception {
        TestSupport.loggedIn();
        // The packing type list opens the order list with the type's extras.
        Intent type = new Intent(RuntimeEnvironment.getApplication(), SalesPackingOrderListActivity.class)
                .putExtra("SalesPacketType", 1).putExtra("SalesPacketName", "Koli").putExtra("SalesPacketActionName", "Koli Paketleme");
        SalesPackingOrderListActivity list = Robolectric.buildActivity(SalesPackingOrderListActivity.class, type).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shadowOf(rows).performItemClick(0);
        list.findViewById(R.id.startButton).performClick();
        detail = SalesDetails.open(SalesPackingOrderDetailActivity.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void theRowOpensItsOrdersLines() {
        ListView lines = detail.findViewById(R.id.detailListView);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("HM-002", ((OrderLine) lines.getAdapter().getItem(0)).code);
        assertEquals("Koli Paketleme - SAT-0074", detail.getTitle().toString());
    }

    /** The first read asks for a packet of the type; the read is booked into the chosen packet. */
    @Test
    public void aReadIsBookedIntoTheChosenPacket() throws Exception {
        SalesDetails.type(detail, "8690000000028");
        Intent selection = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(SalesPacketSelectionActivity.class.getName(), selection.getComponent().getClassName());
        assertEquals(74, selection.getIntExtra("Orderficheref", 0));
        assertEquals(1, selection.getIntExtra("SalesPacketType", 0));

        shadowOf(detail).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("Logicalref", 4).putExtra("Barcode", "SP0004"));
        JSONObject line = SalesDetails.line(74, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
        assertEquals("SP0004", SalesDetails.order(74).getJSONArray("SCANS").getJSONObject(0).getString("PACKET"));
    }
}
