package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.LocationFeeding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.orders.model.OrderLine;
import app.services.monitor.ConnectionMonitor;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LocationFeedingOrderDetailActivityTest {

    @Test
    public void theListsStartButtonOpensItWithTheRowsOrderAndItsLines() throws Exception {
        TestSupport.loggedIn();
        AppSettings.responseListener = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        LocationFeedingOrderListActivity list = Robolectric.buildActivity(LocationFeedingOrderListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.orderListView);
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        list.findViewById(R.id.startButton).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(LocationFeedingOrderDetailActivity.class.getName(), opened.getComponent().getClassName());

        LocationFeedingOrderDetailActivity detail = Robolectric.buildActivity(LocationFeedingOrderDetailActivity.class, opened).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        assertEquals(6211, ((OrderLine) lines.getItemAtPosition(0)).lineRef);
        assertEquals(detail.getString(R.string.main_location_feeding) + " - LBS-0001", detail.getTitle().toString());
        // The order's source location stays locked for the scans.
        assertEquals("A-01-01", ((android.widget.Button) detail.findViewById(R.id.lockLocationButton)).getText().toString());
    }
}
