package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.PresalePacking;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.PacketDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The presale packing detail, which no list of this version opens: started with an order header. */
@RunWith(RobolectricTestRunner.class)
public class PresalePackingOrderDetailActivityTest {

    private PresalePackingOrderDetailActivity detail;

    @Before
    public void open() throws Exception {
        TestSupport.loggedIn();
        detail = SalesDetails.open(PresalePackingOrderDetailActivity.class,
                SalesDetails.intent(PresalePackingOrderDetailActivity.class, 131, R.string.sales_packing, 78));
    }

    /** A read asks for the packet it goes into (113); with the packet locked, a cancel read takes the read back out of it. */
    @Test
    public void aReadIsBookedIntoThePacketGivenAndACancelReadTakesItBack() throws Exception {
        SalesDetails.type(detail, "8690000000011");
        SalesDetails.relay(detail, PacketDialogActivity.class, packet -> {
            ((CheckBox) packet.findViewById(R.id.lockPacketCheckBox)).setChecked(true);
            SalesDetails.type(packet, "PKT-0078");
        });
        JSONObject line = SalesDetails.line(78, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
        assertEquals("PKT-0078", SalesDetails.order(78).getJSONArray("SCANS").getJSONObject(0).getString("PACKET"));

        detail.findViewById(R.id.cancelButton).performClick();
        SalesDetails.type(detail, "8690000000011");
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 0);
    }

    @Test
    public void yesInTheCompleteDialogCompletesTheOrder() throws Exception {
        SalesDetails.complete(detail);
        // The screen closes once the reply is read.
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(2, SalesDetails.order(78).getInt("STATUS"));
    }
}
