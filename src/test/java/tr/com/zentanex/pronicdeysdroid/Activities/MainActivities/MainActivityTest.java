/*
 * Checks that MainActivity builds one tab per module held in OrderSelectionState, in the screen's
 * own fixed order rather than the order of that list. It also checks that the toolbar title and
 * menu follow the selected tab. The Exit menu item finishes the screen and starts LoginActivity
 * with FLAG_ACTIVITY_CLEAR_TOP, and a LoginActivity built from that intent finishes at once.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.MainActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.services.monitor.ConnectionMonitor;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void oneTabPerModuleInTheFixedOrderAndExitReturnsToTheLoginWhichFinishes() throws Exception {
        TestSupport.loggedIn();
        // The scanner monitor is put into the static AppSettings before MainActivity is built,
        // with a bare Activity as its context.
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        // Modules given as 4, 2, 5 come back as tabs tagged 2, 5, 4, so the order comes from the
        // screen and not from this list.
        OrderSelectionState.modules = new ArrayList<>(Arrays.asList(4, 2, 5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(Arrays.asList(2, 5, 4), Arrays.asList(tabs.getTabAt(0).getTag(), tabs.getTabAt(1).getTag(), tabs.getTabAt(2).getTag()));
        // At start the title is taken from the first tab's module, and selecting the third tab
        // switches it.
        assertEquals(main.getString(R.string.sales), main.getTitle().toString());
        tabs.getTabAt(2).select();
        assertEquals(main.getString(R.string.general), main.getTitle().toString());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The menu is counted only after the main looper has run 100 ms of pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, menu.size());
        // For the third tab's module the toolbar keeps one item, and the price totals item is
        // absent.
        assertNull(menu.findItem(R.id.priceTotalsMenuItem));

        shadowOf(main).clickMenuItem(R.id.exit);
        assertTrue(main.isFinishing());
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A login started with this intent finishes straight away, which closes the app's flow
        // back through the cleared stack.
        assertTrue(Robolectric.buildActivity(LoginActivity.class, back).setup().get().isFinishing());
    }
}
