package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.OrderPicking;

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

import java.util.ArrayList;

import app.orders.model.OrderLine;
import app.orders.model.UnitCodeInfo;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The order picking detail (written new), opened from a row of its list as the list opens it. */
@RunWith(RobolectricTestRunner.class)
public class OrderPickingDetailActivityTest {

    private OrderPickingDetailActivity detail;

    @Before
    public void openTheListsRow() throws Exception {
        TestSupport.loggedIn();
        OrderPickingListActivity list = Robolectric.buildActivity(OrderPickingListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        list.findViewById(R.id.startButton).performClick();
        detail = SalesDetails.open(OrderPickingDetailActivity.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void theRowOpensItsOrdersLines() {
        ListView lines = detail.findViewById(R.id.detailListView);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("HM-001", ((OrderLine) lines.getAdapter().getItem(0)).code);
        assertEquals("STS-0072", detail.getTitle().toString());
    }

    /** A read without a price opens the price screen; the chosen amount, unit and price are booked. */
    @Test
    public void theChosenPriceIsBookedOnTheOrder() throws Exception {
        SalesDetails.type(detail, "8690000000011");
        TestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        Intent price = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(OrderPickingPriceActivity.class.getName(), price.getComponent().getClassName());
        assertEquals(72, price.getIntExtra("Orficheref", 0));
        assertEquals(1, price.getIntExtra("Itemref", 0));
        ArrayList<UnitCodeInfo> units = price.getParcelableArrayListExtra("UnitCodeInfos");

        shadowOf(detail).receiveResult(price, Activity.RESULT_OK, new Intent().putExtra("Amount", 3.0).putExtra("Price", 2.5)
                .putExtra("CurType", Integer.valueOf(0)).putExtra("Priceref", Integer.valueOf(1)).putExtra("UnitCodeInfo", units.get(0)));
        JSONObject line = SalesDetails.line(72, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 3);
        assertEquals(2.5, line.getDouble("PRICE"), 0);
    }
}
