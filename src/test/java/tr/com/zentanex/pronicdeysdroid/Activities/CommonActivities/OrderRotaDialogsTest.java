package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The five rota dialogs, opened as the detail screens open them, against the stand-in's stock. */
@RunWith(RobolectricTestRunner.class)
public class OrderRotaDialogsTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
        HardwareScanner.connect();
    }

    /** A detail screen's putOrderFicheExtras: the fiche, its module, its barcode check route and parameters. */
    private static Intent fiche(Class<?> dialog, int stFicheRef, String ficheNo, int moduleRef, String route) {
        ArrayList<NameValue> parameters = new ArrayList<>();
        for (String name : new String[]{"lgsetref", "stficheref", "barcode", "terminalref", "locationcode", "selectedItemref"})
            parameters.add(new NameValue(name, null));
        return new Intent(RuntimeEnvironment.getApplication(), dialog).putExtra("Stficheref", stFicheRef).putExtra("Ficheno", ficheNo)
                .putExtra("Moduleref", moduleRef).putExtra("Route", route).putParcelableArrayListExtra("RestParameters", parameters);
    }

    private static Activity open(Class<? extends Activity> type, Intent intent, int rows) {
        Activity dialog = Robolectric.buildActivity(type, intent).setup().get();
        ListView list = dialog.findViewById(R.id.unitTotalListView);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(rows, list.getAdapter().getCount());
        return dialog;
    }

    private static void assertRow(Activity dialog, int position, String locationCode, String barcode, double amount) {
        ItemRow row = (ItemRow) ((ListView) dialog.findViewById(R.id.unitTotalListView)).getItemAtPosition(position);
        assertEquals(locationCode + " " + barcode + " " + amount, row.locationCode + " " + row.json.optString("BARCODE") + " " + row.amount);
    }

    /** The text of the selected row's detail panel under a column's tag ("row_column"). */
    private static String detail(Activity dialog, String tag) {
        return ((TextView) ((LinearLayout) dialog.findViewById(R.id.selectedItemLayout)).findViewWithTag(tag)).getText().toString();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private JSONArray blocks() {
        JSONArray blocks = erp.data().optJSONArray("rotaBlocks");
        return blocks == null ? new JSONArray() : blocks;
    }

    @Test
    public void theRotaListsTheStockInQueueOrderAndAScannedLocationSelectsItsRow() {
        Activity dialog = open(OrderRotaDialogActivity.class, fiche(OrderRotaDialogActivity.class, 1, "SAS-0001", 101, "buyingorder/barcodecheck"), 3);
        assertRow(dialog, 0, "A-01-01", "LOT-001-A", 120);
        assertRow(dialog, 1, "A-01-01", "PK0001", 150);
        assertRow(dialog, 2, "A-01-02", "LOT-001-B", 30);
        assertEquals("A-01-01", detail(dialog, "0_0"));

        dialog.findViewById(R.id.readModeTextView).performClick();
        HardwareScanner.read("A-01-02");
        TestSupport.waitFor(() -> detail(dialog, "0_0").equals("A-01-02"));
        assertEquals("LOT-001-B", detail(dialog, "0_1"));
        assertEquals(dialog.getString(R.string.read_mode_general), ((TextView) dialog.findViewById(R.id.readModeTextView)).getText().toString());
    }

    @Test
    public void theFefoRotaTakesTheEarliestLotFirstAndTheLookupRefusesAnotherItemsBarcode() throws Exception {
        TestSupport.parameter(KeyCodes.FEFO_MODE_ALT, PickingMode.BARCODE_LOOKUP);
        Activity dialog = open(OrderRotaByFefoFifoDialogActivity.class, fiche(OrderRotaByFefoFifoDialogActivity.class, 4, "SAT-0001", 116, "salesorder/barcodecheck"), 2);
        assertRow(dialog, 0, "A-01-01", "LOT-001-A", 70);
        assertRow(dialog, 1, "A-01-02", "LOT-001-B", 30);

        HardwareScanner.read("8690000000028");
        TestSupport.waitFor(() -> dialog.getString(R.string.message_59).equals(message()));
    }

    @Test
    public void theReservedRotaListsTheFichesLotAndRefusesAnotherLotWhileTheRowIsPartial() throws Exception {
        TestSupport.parameter(KeyCodes.orderRotaReadMethod, PickingMode.BARCODE_LOOKUP);
        Activity dialog = open(OrderRotaForReservedBarcodesDialogActivity.class,
                fiche(OrderRotaForReservedBarcodesDialogActivity.class, 11, "AMB-0001", 105, "depottransferorder/barcodecheck"), 1);
        assertRow(dialog, 0, "A-01-02", "LOT-002-B", 100);

        HardwareScanner.read("LOT-001-A");
        TestSupport.waitFor(() -> dialog.getString(R.string.message_30).equals(message()));
    }

    @Test
    public void thePacketRotaListsPacketStockAndABlockHoldsItsLocationForTheFicheTillUnblocked() throws Exception {
        Activity dialog = open(OrderRotaForPacketBarcodesDialogActivity.class,
                fiche(OrderRotaForPacketBarcodesDialogActivity.class, 11, "AMB-0001", 105, "depottransferorder/packetbarcodecheck"), 1);
        assertRow(dialog, 0, "A-01-01", "PK0001", 100);

        shadowOf(dialog).clickMenuItem(R.id.blockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 1);
        assertEquals("order:11 1 1", blocks().getJSONObject(0).getString("FICHE") + " " + blocks().getJSONObject(0).getInt("LOCATIONREF")
                + " " + blocks().getJSONObject(0).getInt("TERMINALREF"));
        shadowOf(dialog).clickMenuItem(R.id.unblockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 0);
    }

    @Test
    public void theSalesPickingRotaOpensFromThePickingScreenAndBlocksThroughSalesPicking() throws Exception {
        // as SalesPickingDetailActivity's putOrderFicheExtras fills it
        ArrayList<NameValue> parameters = new ArrayList<>();
        parameters.add(new NameValue("salespickingref", "4"));
        parameters.add(new NameValue("barcode", null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalesPickingRotaDialogActivity.class).putExtra("Salespickingref", 4)
                .putExtra("Ficheno", "SAT-0001").putExtra("Route", "salespicking/barcodecheck").putParcelableArrayListExtra("RestParameters", parameters);
        Activity dialog = open(SalesPickingRotaDialogActivity.class, intent, 1);
        assertRow(dialog, 0, "A-01-01", "LOT-001-A", 100);
        assertEquals("A-01-01", detail(dialog, "0_0"));

        shadowOf(dialog).clickMenuItem(R.id.blockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 1);
        assertEquals("salespicking:4", blocks().getJSONObject(0).getString("FICHE"));
        shadowOf(dialog).clickMenuItem(R.id.unblockMenuItem);
        TestSupport.waitFor(() -> blocks().length() == 0);
    }
}
