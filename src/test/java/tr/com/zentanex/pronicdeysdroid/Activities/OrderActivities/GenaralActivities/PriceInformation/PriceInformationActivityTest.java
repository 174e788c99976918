/*
 * Tests the price information screen, fed through HardwareScanner.read rather than a broadcast. A
 * known barcode fills the price list with two entries, the first named Perakende at 2.5, and makes
 * the price list label visible. An unknown barcode read next shows result_77, which proves the
 * screen accepts a second read. With the GS1 parameter on, a read that yields no item still leaves
 * the next read working.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.PriceInformation;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.constants.ResultCodes;
import app.constants.ScannerBrand;
import app.orders.model.PriceItem;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.HardwareScanner;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PriceInformationActivityTest {

    private PriceInformationActivity screen;

    @Before
    public void open() throws Exception {
        TestSupport.loggedIn();
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner.checkConnection();
        screen = Robolectric.buildActivity(PriceInformationActivity.class).setup().get();
    }

    @Test
    public void aScannedItemShowsItsPricesAndAnUnknownBarcodeItsErrorAfterIt() {
        ListView prices = screen.findViewById(R.id.itemPriceInformationListView);
        // The price list label stays invisible until a read has produced prices.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.pricelistTextView).getVisibility());
        HardwareScanner.read("8690000000011");
        TestSupport.waitFor(() -> prices.getAdapter() != null);
        assertEquals(2, prices.getAdapter().getCount());
        PriceItem retail = (PriceItem) prices.getAdapter().getItem(0);
        assertEquals("Perakende", retail.name);
        assertEquals(2.5, retail.price, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pricelistTextView).getVisibility());

        // The listener was made ready again, so the next read gets through.
        HardwareScanner.read("4000000000000");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.result_77), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aGs1ReadWithoutAnItemLeavesTheScannerReadyForTheNext() throws Exception {
        // The parameter is set before a second screen is built, so that screen starts with it; the
        // setup's screen was built without it.
        TestSupport.parameter(ResultCodes.gs1Parameter, 1);
        PriceInformationActivity gs1 = Robolectric.buildActivity(PriceInformationActivity.class).setup().get();
        // No wait separates the two reads; the check is only that the item read after this GS1
        // string still fills the list with two prices.
        HardwareScanner.read("(17)251231");
        HardwareScanner.read("8690000000011");
        ListView prices = gs1.findViewById(R.id.itemPriceInformationListView);
        TestSupport.waitFor(() -> prices.getAdapter() != null);
        assertEquals(2, prices.getAdapter().getCount());
    }
}
