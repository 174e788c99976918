package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.Counting;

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
public class CountingOrderDetailActivityTest {

    @Test
    public void theListsStartButtonOpensItWithTheRowsOrderAndItsLines() throws Exception {
        TestSupport.loggedIn();
        AppSettings.responseListener = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        CountingOrderListActivity list = Robolectric.buildActivity(CountingOrderListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.countingListView);
        TestSupport.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        list.findViewById(R.id.startButton).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(CountingOrderDetailActivity.class.getName(), opened.getComponent().getClassName());

        CountingOrderDetailActivity detail = Robolectric.buildActivity(CountingOrderDetailActivity.class, opened).setup().get();
        ListView lines = detail.findViewById(R.id.detailListView);
        TestSupport.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        assertEquals(1301, ((OrderLine) lines.getItemAtPosition(0)).lineRef);
        assertEquals(detail.getString(R.string.main_counting) + " - SAY-0001", detail.getTitle().toString());
    }
}
