package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPacking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        // The packing types' list (Koli, Palet) opens the order list for the chosen type.
        Intent orders = SalesDetails.start(SalesPackingTypeListActivity.class, null, 2, 0);
        assertEquals("Koli Paketleme", orders.getStringExtra("SalesPacketActionName"));
        detail = SalesDetails.open(SalesPackingOrderDetailActivity.class, SalesDetails.start(SalesPackingOrderListActivity.class, orders, 1, 0));
    }

    @Test
    public void theRowOpensItsOrdersLines() {
        ListView lines = detail.findViewById(R.id.detailListView);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("HM-002", ((OrderLine) lines.getAdapter().getItem(0)).code);
        assertEquals("Koli Paketleme - SAT-0074", detail.getTitle().toString());
    }

    /** The first read asks for one of the order's packets of the type; the read is booked into the chosen packet. */
    @Test
    public void aReadIsBookedIntoTheChosenPacket() throws Exception {
        SalesDetails.type(detail, "8690000000028");
        SalesDetails.relay(detail, SalesPacketSelectionActivity.class, packets -> {
            ListView list = packets.findViewById(R.id.orderListView);
            TestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
            shadowOf(list).performItemClick(0);
            packets.findViewById(R.id.okButton).performClick();
        });
        JSONObject line = SalesDetails.line(74, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
        assertEquals("SP0004", SalesDetails.order(74).getJSONArray("SCANS").getJSONObject(0).getString("PACKET"));
    }

    /** A failed load of the packing types shows the server's message rather than an empty list. */
    @Test
    public void aFailedLoadOfThePackingTypesShowsTheServersMessage() throws Exception {
        TestSupport.server().data().remove("salesPacketTypes");
        Robolectric.buildActivity(SalesPackingTypeListActivity.class).setup();
        TestSupport.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView text = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && text != null && text.getText().toString().startsWith("order/browserfill: "))
                    return true;
            }
            return false;
        });
    }
}
