package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesReturn;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The sales return detail, started with the order header its list passes. */
@RunWith(RobolectricTestRunner.class)
public class SalesReturnOrderDetailActivityTest {

    private SalesReturnOrderDetailActivity detail;

    @Before
    public void open() throws Exception {
        TestSupport.loggedIn();
        detail = SalesDetails.open(SalesReturnOrderDetailActivity.class,
                SalesDetails.intent(SalesReturnOrderDetailActivity.class, 104, R.string.sales_return, 5));
    }

    @Test
    public void anItemReadIsBookedOnTheOrder() throws Exception {
        SalesDetails.type(detail, "8690000000028");
        JSONObject line = SalesDetails.line(5, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    @Test
    public void yesInTheCompleteDialogCompletesTheOrder() throws Exception {
        SalesDetails.complete(detail);
        // The screen closes once the reply is read.
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(2, SalesDetails.order(5).getInt("STATUS"));
    }
}
