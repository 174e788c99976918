package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingOrderPicking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.orders.model.UnitCodeInfo;
import app.services.monitor.ConnectionMonitor;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The price base (BasePricePickActivity) through the buying price screen, as the picking detail opens it. */
@RunWith(RobolectricTestRunner.class)
public class BuyingOrderPickingPriceActivityTest {

    /**
     * Fills only the two fields the test reads back: the reference checked on the returned
     * UnitCodeInfo and the code matched against the UnitCode extra.
     */
    private static UnitCodeInfo unit(int ref, String code) {
        UnitCodeInfo unit = new UnitCodeInfo();
        unit.logicalRef = ref;
        unit.code = code;
        return unit;
    }

    @Test
    public void theUnitsPricesAreListedAndTheChosenOneIsReturned() throws Exception {
        TestSupport.loggedIn();
        // The shared scanner monitor is set before the price activity is built, bound to a plain
        // Activity that is never set up.
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        ArrayList<UnitCodeInfo> units = new ArrayList<>();
        units.add(unit(21, "ADET"));
        units.add(unit(22, "KOLI"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyingOrderPickingPriceActivity.class)
                .putExtra("Orficheref", 63).putExtra("Itemref", 2).putExtra("ItemCode", "HM-002").putExtra("ItemName", "Somun M6")
                .putExtra("PriceAuthParameter", 0).putExtra("Stock", 400d).putExtra("UnitCode", "ADET").putParcelableArrayListExtra("UnitCodeInfos", units);
        BuyingOrderPickingPriceActivity screen = Robolectric.buildActivity(BuyingOrderPickingPriceActivity.class, intent).setup().get();
        ListView prices = screen.findViewById(R.id.itemPriceListView);
        // The first unit, ADET (as in the UnitCode extra), is expected to list one price; waitFor
        // polls until the adapter is set and holds it.
        TestSupport.waitFor(() -> prices.getAdapter() != null && prices.getAdapter().getCount() == 1);

        ((Spinner) screen.findViewById(R.id.unitCodesSpinner)).setSelection(1);
        // Index 1 of the spinner is KOLI, the second unit added above, and its list is expected to
        // hold two prices.
        TestSupport.waitFor(() -> prices.getAdapter().getCount() == 2);
        ((TextView) screen.findViewById(R.id.amountEditText)).setText("2");
        // Worked total: amount 2 times the price later returned, 1.2, is shown as "2.4".
        assertEquals("2.4", ((TextView) screen.findViewById(R.id.totalTextView)).getText().toString());
        screen.findViewById(R.id.okButton).performClick();

        // Reading the result off the shadow is how the test sees what OK handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(2, result.getDoubleExtra("Amount", 0), 0);
        assertEquals(1.2, result.getDoubleExtra("Price", 0), 0);
        // Price reference 11 and unit reference 22 show the returned price came from the KOLI
        // list, not from the first one loaded.
        assertEquals(11, result.getIntExtra("Priceref", 0));
        assertEquals(22, ((UnitCodeInfo) result.getParcelableExtra("UnitCodeInfo")).logicalRef);
    }
}
