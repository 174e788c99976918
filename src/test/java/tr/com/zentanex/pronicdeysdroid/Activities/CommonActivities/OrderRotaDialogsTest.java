/*
 * Drives the order rota dialogs under Robolectric against the backend data held by an ErpStandIn.
 * Each dialog is either built straight from an intent shaped like a detail screen's fiche extras,
 * or started from a detail screen's menu through Openers. Every test logs in and connects the
 * HardwareScanner first. It then waits until the rota's unitTotalListView holds the expected
 * number of ItemRow entries before it checks rows. Barcodes arrive through HardwareScanner.read,
 * and results are read back as shown dialog messages, as rota blocks in erp's data, or as amounts
 * booked on the order's first line.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.orders.enums.KeyCodes;
import app.orders.enums.PickingMode;
import app.orders.model.ItemRow;
import app.orders.model.OrderLine;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesDetails;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPicking.SalesPickingDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The five rota dialogs, opened as the detail screens open them, against the stand-in's stock. */
@RunWith(RobolectricTestRunner.class)
public class OrderRotaDialogsTest {

    /**
     * Set by login before each test; blocks() reads its data and the FEFO lookup test calls reset
     * on it between its two dialogs.
     */
    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
        // Connected before every test because the tests deliver barcodes through
        // HardwareScanner.read rather than typing them.
        HardwareScanner.connect();
    }

    /** A detail screen's putOrderFicheExtras: the fiche, its module, its barcode check route and parameters. */
    private static Intent fiche(Class<?> dialog, int stFicheRef, String ficheNo, int moduleRef, String route) {
        // Only the six parameter names are set and every value is null, matching the
        // RestParameters list a detail screen passes.
        ArrayList<NameValue> parameters = new ArrayList<>();
        for (String name : new String[]{"lgsetref", "stficheref", "barcode", "terminalref", "locationcode", "selectedItemref"})
            parameters.add(new NameValue(name, null));
        // The extra keys are matched by exact string, case included, so Stficheref, Ficheno,
        // Moduleref and Route must be spelled as the dialogs read them.
        return new Intent(RuntimeEnvironment.getApplication(), dialog).putExtra("Stficheref", stFicheRef).putExtra("Ficheno", ficheNo)
                .putExtra("Moduleref", moduleRef).putExtra("Route", route).putParcelableArrayListExtra("RestParameters", parameters);
    }

    private static Activity open(Class<? extends Activity> type, Intent intent, int rows) {
        // setup() runs the dialog through create, start and resume before listed blocks until the
        // list reaches the expected row count.
        return listed(Robolectric.buildActivity(type, intent).setup().get(), rows);
    }

    /** The rota once it lists this many rows. */
    private static Activity listed(Activity dialog, int rows) {
        ListView list = dialog.findViewById(R.id.unitTotalListView);
        // The adapter may still be null while rows load, so it is checked before its count.
        // Waiting on an exact count also lets a caller wait for the list to shrink, as the FEFO
        // lookup test does with 0 after its scan.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return dialog;
    }

    /** AMB-0001 (100 of HM-002 from Ana Depo) as the depot transfer list opens it. */
    private static DepotTransferOrderDetailActivity depotTransfer() throws Exception {
        // Module 105 and order 11 are what the depot transfer list passes; Openers.booked(11) and
        // Openers.order(11) later read back the same order.
        return Openers.detail(DepotTransferOrderDetailActivity.class, 105, R.string.depot_transfer, 11);
    }

    private static void assertRow(Activity dialog, int position, String locationCode, String barcode, double amount) {
        ItemRow row = (ItemRow) ((ListView) dialog.findViewById(R.id.unitTotalListView)).getItemAtPosition(position);
        // Both sides are built the same way, so one failed comparison shows the location, barcode
        // and amount together.
        assertEquals(locationCode + " " + barcode + " " + amount, row.locationCode + " " + row.json.optString("BARCODE") + " " + row.amount);
    }

    /** The text of the selected row's detail panel under a column's tag ("row_column"). */
    private static String detail(Activity dialog, String tag) {
        // In the first test, tag 0_0 holds the selected row's location code and 0_1 its barcode.
        return ((TextView) ((LinearLayout) dialog.findViewById(R.id.selectedItemLayout)).findViewWithTag(tag)).getText().toString();
    }

    /** True when a dialog with this message has been shown. */
    private static boolean shown(String message) {
        // Every dialog shown so far is searched, not only the latest, so a message that appeared
        // earlier still counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // Dialogs without a plain message view return null here and are skipped.
            if (text != null && message.equals(text.getText().toString()))
                return true;
        }
        return false;
    }

    private JSONArray blocks() {
        // optJSONArray returns null while erp's data has no rotaBlocks key, so an empty array
        // stands in and polling length() does not throw before the first block.
        JSONArray blocks = erp.data().optJSONArray("rotaBlocks");
        return blocks == null ? new JSONArray() : blocks;
    }

    @Test
    public void theRotaListsTheStockInQueueOrderAndAScannedLocationSelectsItsRow() {
        // A purchase fiche (ref 1, module 101) whose stock gives three rows, ordered as asserted
        // below.
        Activity dialog = open(OrderRotaDialogActivity.class, fiche(OrderRotaDialogActivity.class, 1, "SAS-0001", 101, "buyingorder/barcodecheck"), 3);
        assertRow(dialog, 0, "A-01-01", "LOT-001-A", 120);
        assertRow(dialog, 1, "A-01-01", "PK0001", 150);
        assertRow(dialog, 2, "A-01-02", "LOT-001-B", 30);
        // The first row is selected on open, so its location already fills the detail panel.
        assertEquals("A-01-01", detail(dialog, "0_0"));

        // The read-mode label is clicked before the scan so the read is taken as a location; the
        // last assertion shows the label back on the general mode text afterwards.
        dialog.findViewById(R.id.readModeTextView).performClick();
        HardwareScanner.read("A-01-02");
        // The wait is on the panel, not the list, because the scan changes which row is selected
        // rather than the rows themselves.
        TestSupport.waitFor(() -> detail(dialog, "0_0").equals("A-01-02"));
        assertEquals("LOT-001-B", detail(dialog, "0_1"));
        assertEquals(dialog.getString(R.string.read_mode_general), ((TextView) dialog.findViewById(R.id.readModeTextView)).getText().toString());
    }

    @Test
    public void theFefoRotaTakesTheEarliestLotFirstAndTheLookupRefusesAnotherItemsBarcode() throws Exception {
        // The parameter is set before the dialog is built, since the dialog is created after it.
        TestSupport.parameter(KeyCodes.FEFO_MODE_ALT, PickingMode.BARCODE_LOOKUP);
        Activity dialog = open(OrderRotaByFefoFifoDialogActivity.class, fiche(OrderRotaByFefoFifoDialogActivity.class, 4, "SAT-0001", 116, "salesorder/barcodecheck"), 2);
        // LOT-001-A comes before LOT-001-B, and its A-01-01 row holds 70 here against 120 in the
        // plain rota for the purchase fiche.
        assertRow(dialog, 0, "A-01-01", "LOT-001-A", 70);
        assertRow(dialog, 1, "A-01-02", "LOT-001-B", 30);

        // A barcode of a different item; the lookup refuses it and message_59 is shown.
        HardwareScanner.read("8690000000028");
        TestSupport.waitFor(() -> shown(dialog.getString(R.string.message_59)));
    }

    @Test
    public void theReservedRotaListsTheFichesLotAndRefusesAnotherLotWhileTheRowIsPartial() throws Exception {
        TestSupport.parameter(KeyCodes.orderRotaReadMethod, PickingMode.BARCODE_LOOKUP);
        Activity dialog = open(OrderRotaForReservedBarcodesDialogActivity.class,
                fiche(OrderRotaForReservedBarcodesDialogActivity.class, 11, "AMB-0001", 105, "depottransferorder/barcodecheck"), 1);
        // Only the fiche's own lot, LOT-002-B at A-01-02, is listed.
        assertRow(dialog, 0, "A-01-02", "LOT-002-B", 100);

        // LOT-001-A is another lot, so while the row is still partial the dialog shows message_30
        // instead of booking it.
        HardwareScanner.read("LOT-001-A");
        TestSupport.waitFor(() -> shown(dialog.getString(R.string.message_30)));
    }

    @Test
    public void aDepotTransfersRotaBlocksItsLocationAndBooksAnItemReadAtTheSelectedRow() throws Exception {
        DepotTransferOrderDetailActivity detail = depotTransfer();
        Activity rota = listed(Openers.fromMenu(detail, R.id.orderRotaMenuItem, OrderRotaDialogActivity.class), 1);
        // The title joins the rota's name and the fiche number the detail screen passed.
        assertEquals(rota.getString(R.string.order_rota) + " - AMB-0001", rota.getTitle().toString());
        assertRow(rota, 0, "A-01-01", "PK0001", 100);
        // Blocking adds one rotaBlocks entry whose FICHE is order:1101, and unblocking removes it;
        // each step is polled through blocks() because the change reaches erp only after the
        // request completes.
        shadowOf(rota).clickMenuItem(R.id.blockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 1);
        assertEquals("order:1101", blocks().getJSONObject(0).getString("FICHE"));
        shadowOf(rota).clickMenuItem(R.id.unblockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 0);

        HardwareScanner.read("8690000000035"); // a box of 50
        // After the box of 50 is booked, the row shows 50 where it showed 100, and the order's
        // first line holds 50 at erp.
        TestSupport.waitFor(() -> ((ItemRow) ((ListView) rota.findViewById(R.id.unitTotalListView)).getItemAtPosition(0)).amount == 50);
        assertEquals(50, Openers.booked(11), 0);
        // This read is answered with result_77 rather than booked.
        HardwareScanner.read("0000000000000");
        TestSupport.waitFor(() -> shown(rota.getString(R.string.result_77)));
        // Back closes the rota, its result is handed to the detail screen, and the wait ends once
        // the detail's first line shows STLAMOUNT 50.
        rota.findViewById(R.id.backButton).performClick();
        Openers.back(detail, rota);
        TestSupport.waitFor(() -> ((OrderLine) ((ListView) detail.findViewById(R.id.detailListView)).getItemAtPosition(0)).json.optDouble("STLAMOUNT") == 50);
    }

    @Test
    public void theFefoRotaLooksTheReadLotUpAndTheReservedRotaBooksItForTheRow() throws Exception {
        // This test sets FEFO_MODE, while the FEFO refusal test sets FEFO_MODE_ALT.
        TestSupport.parameter(KeyCodes.FEFO_MODE, PickingMode.BARCODE_LOOKUP);
        OrderSelectionState.pickingType = 1; // a terminal that picks reserved barcodes
        DepotTransferOrderDetailActivity detail = depotTransfer();
        // the earliest lot first; the row takes 100 of the location's 300, sent as a partial amount
        Activity fefo = listed(Openers.fromMenu(detail, R.id.orderRotaByFefoFifoMenuItem, OrderRotaByFefoFifoDialogActivity.class), 1);
        assertRow(fefo, 0, "A-01-02", "LOT-002-B", 100);
        // Once the scan books 100, the list is waited down to 0 rows, and the first scan erp
        // recorded carries the lot that was read.
        HardwareScanner.read("LOT-002-B");
        TestSupport.waitFor(() -> Openers.booked(11) == 100);
        listed(fefo, 0);
        assertEquals("LOT-002-B", Openers.order(11).getJSONArray("SCANS").getJSONObject(0).getString("BARCODE"));

        // the order afresh; the lot read goes to the check without the lookup
        erp.reset();
        // With the read method set to 0, the same detail screen opens the reserved rota from its
        // menu, and the wait ends when the first line holds 100 again.
        TestSupport.parameter(KeyCodes.orderRotaReadMethod, 0);
        Activity reserved = listed(Openers.fromMenu(detail, R.id.orderRotaForReservedBarcodes, OrderRotaForReservedBarcodesDialogActivity.class), 1);
        assertRow(reserved, 0, "A-01-02", "LOT-002-B", 100);
        HardwareScanner.read("LOT-002-B");
        TestSupport.waitFor(() -> Openers.booked(11) == 100);
    }

    @Test
    public void aDepotTransfersPacketRotaBlocksItsLocationAndListsThePacketsBarcodesItCouldNotBook() throws Exception {
        Activity rota = listed(Openers.fromMenu(depotTransfer(), R.id.orderRotaForPacketBarcodesMenuItem,
                OrderRotaForPacketBarcodesDialogActivity.class), 1);
        assertRow(rota, 0, "A-01-01", "PK0001", 100);
        shadowOf(rota).clickMenuItem(R.id.blockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 1);
        // The block also carries LOCATIONREF 1 and TERMINALREF 1, joined with FICHE into one
        // string for a single comparison.
        assertEquals("order:1101 1 1", blocks().getJSONObject(0).getString("FICHE") + " " + blocks().getJSONObject(0).getInt("LOCATIONREF")
                + " " + blocks().getJSONObject(0).getInt("TERMINALREF"));
        shadowOf(rota).clickMenuItem(R.id.unblockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 0);

        // PK0001 also holds 10 of HM-001, which is not on the order
        HardwareScanner.read("PK0001");
        // Reading the packet starts an ErrorDialogActivity for the packet's barcodes that could
        // not be booked.
        Activity errors = Openers.started(rota, ErrorDialogActivity.class);
        // Only 4 land on the order's first line, while the HM-001 barcode appears in the error
        // list.
        assertEquals(4, Openers.booked(11), 0);
        ListView list = errors.findViewById(R.id.resultListView);
        // The row view is built from the adapter directly rather than taken from the list's
        // children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("8690000000011 " + errors.getString(R.string.result_1), ((TextView) row.findViewById(R.id.barcodeTextView)).getText()
                + " " + ((TextView) row.findViewById(R.id.resultTextView)).getText());
    }

    @Test
    public void theSalesPickingRotaAsksTheAmountOfALotItemAndBooksItAtTheRowsLocation() throws Exception {
        // Sales picking needs Salespickingref besides the detail extras; 75 is used as both the
        // order ref and the picking ref.
        Intent intent = SalesDetails.intent(SalesPickingDetailActivity.class, 122, R.string.sales_picking, 75).putExtra("Salespickingref", 75);
        Activity rota = listed(Openers.fromMenu(SalesDetails.open(SalesPickingDetailActivity.class, intent), R.id.orderRotaMenuItem,
                SalesPickingRotaDialogActivity.class), 1);
        // the paint is tracked by lot: its amount is asked, at most what is open, and sent again
        HardwareScanner.read("8690000000042");
        Activity amount = Openers.started(rota, AmountDialogActivity.class);
        // The amount field opens at 6, the amount still open on the row.
        assertEquals(6, Double.parseDouble(((EditText) amount.findViewById(R.id.labelUnitAmountEditText)).getText().toString()), 0);
        // OK sets the amount dialog's result, which Openers.back hands to the rota; the rota then
        // books 6 and records the scan at the row's location A-01-01.
        amount.findViewById(R.id.okButton).performClick();
        Openers.back(rota, amount);
        TestSupport.waitFor(() -> Openers.booked(75) == 6);
        assertEquals("A-01-01", Openers.order(75).getJSONArray("SCANS").getJSONObject(0).getString("LOCATIONCODE"));
    }
}
