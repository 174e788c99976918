package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesReturn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;

import app.constants.ScannerBrand;
import app.orders.model.BarcodeResult;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.ErrorDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.HardwareScanner;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.LocationDialogActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The sales return detail, opened from the one row (SIA-0002) of its list. */
@RunWith(RobolectricTestRunner.class)
public class SalesReturnOrderDetailActivityTest {

    private SalesReturnOrderDetailActivity detail;

    @Before
    public void open() throws Exception {
        TestSupport.loggedIn();
        detail = SalesDetails.open(SalesReturnOrderDetailActivity.class, SalesDetails.start(SalesReturnOrderListActivity.class, null, 1, 0));
    }

    @Test
    public void anItemReadIsBookedOnTheOrder() throws Exception {
        // The title joins the resource string and the fiche number, which shows that the detail
        // was opened on SIA-0002.
        assertEquals(detail.getString(R.string.sales_return) + " - SIA-0002", detail.getTitle().toString());
        SalesDetails.type(detail, "8690000000028");
        // The line is taken before the read is answered, so the wait below only succeeds if this
        // same object is updated in place.
        JSONObject line = SalesDetails.line(5, 0);
        // waitFor runs the main looper every 10 ms and throws an AssertionError after 10 seconds,
        // which is how the test fails when the read is not booked.
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    @Test
    public void aReadInTheSubListIsBookedOnTheChosenLine() throws Exception {
        // Choosing the first row before pressing subButton decides which line the sub list books
        // on; the title then also carries the item name.
        shadowOf((ListView) detail.findViewById(R.id.detailListView)).performItemClick(0);
        detail.findViewById(R.id.subButton).performClick();
        assertEquals(detail.getString(R.string.sales_return) + " - SIA-0002 - Somun M6", detail.getTitle().toString());
        SalesDetails.type(detail, "8690000000028");
        JSONObject line = SalesDetails.line(5, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }

    /** PK0001 holds four HM-002, booked, and ten HM-001, which the order lacks: that barcode is listed. */
    @Test
    public void aPacketReadBooksItsItemsAndListsThoseTheOrderLacks() throws Exception {
        SalesDetails.type(detail, "PK0001");
        JSONObject line = SalesDetails.line(5, 0);
        // Only the four HM-002 can be booked on the order's line.
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 4);
        // The error dialog is the next started activity, and it carries the packet barcodes that
        // could not be booked.
        Intent errors = shadowOf(detail).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), errors.getComponent().getClassName());
        ArrayList<BarcodeResult> failed = errors.getParcelableArrayListExtra("BarcodeResults");
        // Checks the first failed entry only, formatted as barcode, a space, then its result code.
        assertEquals("8690000000011 1", failed.get(0).barcode + " " + failed.get(0).result);
    }

    /** MM-001 is kept by location: its read asks for one (41), and is booked in the location read there. */
    @Test
    public void aLocationTrackedItemIsBookedInTheLocationGivenInTheLocationDialog() throws Exception {
        SalesDetails.type(detail, "8690000000059");
        // The read first starts the location dialog; the lambda types the location code into that
        // dialog.
        SalesDetails.relay(detail, LocationDialogActivity.class, locations -> SalesDetails.type(locations, "A-01-02"));
        JSONObject line = SalesDetails.line(5, 1);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
        assertEquals("A-01-02", SalesDetails.order(5).getJSONArray("SCANS").getJSONObject(0).getString("LOCATIONCODE"));
    }

    @Test
    public void yesInTheCompleteDialogCompletesTheOrder() throws Exception {
        SalesDetails.complete(detail);
        // The screen closes once the reply is read.
        TestSupport.waitFor(detail::isFinishing);
        assertEquals(2, SalesDetails.order(5).getInt("STATUS"));
    }

    /** A packet read in partial mode is refused; once the warning is closed the scanner takes the next read. */
    @Test
    public void aPacketReadInPartialModeIsRefusedAndTheScannerStaysReady() throws Exception {
        // A Newland brand and a connection check let HardwareScanner.read deliver reads as the
        // hardware would, not through typing.
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner.checkConnection();
        detail.findViewById(R.id.partialButton).performClick();
        HardwareScanner.read("PK0001");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicked again before the item read; the booked amount of 1 then shows that the scanner
        // still takes reads after the warning.
        detail.findViewById(R.id.partialButton).performClick();
        HardwareScanner.read("8690000000028");
        JSONObject line = SalesDetails.line(5, 0);
        TestSupport.waitFor(() -> line.optDouble("STLAMOUNT") == 1);
    }
}
