/*
 * Opens each dialog either directly, with the extras its callers pass, or through a depot transfer
 * detail screen's menu. It then checks what the dialog shows and what ends up in the ERP data. For
 * the multi barcode dialog, the two barcode fields are compared after each read. For the extension
 * dialog, the test waits for the fields to be built, fills in or picks values, presses OK, waits
 * for the dialog to finish and reads the rows in erpTransferValues.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import app.orders.enums.KeyCodes;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

/** The multi barcode dialog and the ERP transfer extension dialog that the scan dialogs open after a booking. */
@RunWith(RobolectricTestRunner.class)
public class BarcodePairAndErpTransferDialogsTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
        HardwareScanner.connect();
    }

    /**
     * Reads the text of any TextView, EditText included, by its id.
     */
    private static String text(Activity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void twoReadsFillThePairAndAThirdStartsANewOne() {
        ArrayList<NameValuePair> parameters = new ArrayList<>(Arrays.asList(new NameValuePair("barcode1", null), new NameValuePair("barcode2", null)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiBarcodeDialogActivity.class).putExtra("Caption", "SAS-0001")
                .putExtra("Prompt", "SAS-0001").putExtra("Stficheref", 1).putParcelableArrayListExtra("RestParameters", parameters);
        Activity dialog = Robolectric.buildActivity(MultiBarcodeDialogActivity.class, intent).setup().get();
        assertEquals("SAS-0001", dialog.getTitle().toString());

        HardwareScanner.read("8690000000011");
        HardwareScanner.read("8690000000028");
        // The first read fills barcode1 and the second fills barcode2.
        assertEquals("8690000000011 8690000000028", text(dialog, R.id.barcode1TextView) + " " + text(dialog, R.id.barcode2TextView));

        EditText typed = dialog.findViewById(R.id.barcodeEditText);
        typed.setText("8690000000042");
        typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A read made while the pair is full clears it and starts over: barcode1 takes
        // 8690000000042 and barcode2 is empty, hence the trailing space.
        assertEquals("8690000000042 ", text(dialog, R.id.barcode1TextView) + " " + text(dialog, R.id.barcode2TextView));
    }

    @Test
    public void theModulesFieldsAreEnteredAndSavedForEveryLine() throws Exception {
        // as the rota dialogs open it after a booking that returned the fiche's lines
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErpTransferExtensionDialogActivity.class).putExtra("Stficheref", 4)
                .putExtra("Stlinerefs", new ArrayList<>(Arrays.asList(401, 402))).putExtra("TerminalModuleref", 116)
                .putExtra("FieldType", 1).putExtra("Ficheno", "SAT-0001");
        Activity dialog = Robolectric.buildActivity(ErpTransferExtensionDialogActivity.class, intent).setup().get();
        LinearLayout fields = dialog.findViewById(R.id.parentLinearLayout);
        // The fields are built after the dialog starts. Text fields are tagged with their field
        // ref and choice fields with Spinner|ref, so field 1 is a text field and field 2 a
        // spinner.
        TestSupport.waitFor(() -> fields.findViewWithTag("Spinner|2") != null);
        ((EditText) fields.findViewWithTag("1")).setText("Depo kapısı");

        dialog.findViewById(R.id.okButton).performClick();
        TestSupport.waitFor(dialog::isFinishing);
        JSONArray values = erp.data().getJSONArray("erpTransferValues");
        TreeSet<String> saved = new TreeSet<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            saved.add(value.getInt("STFICHEREF") + "/" + value.get("STLINEREF") + "/" + value.getInt("FIELDREF") + "=" + value.get("VALUE"));
        }
        // The TreeSet sorts the rows, so the order they were saved in does not matter. Two lines
        // times two fields gives four rows: the typed text for field 1 on both lines, and ARAC for
        // spinner 2, which the test never changed.
        assertEquals("[4/401/1=Depo kapısı, 4/401/2=ARAC, 4/402/1=Depo kapısı, 4/402/2=ARAC]", saved.toString());
    }

    @Test
    public void aDepotTransfersFieldIsChosenFromItsQueryAndSavedOnTheFiche() throws Exception {
        TestSupport.parameter(KeyCodes.ERP_TRANSFER_EXTENSION_VALUE_ENTRY, 1);
        // Order 11 is opened as a depot transfer (code 105), and the dialog is reached through the
        // detail screen's menu item.
        Activity dialog = Openers.fromMenu(Openers.detail(DepotTransferOrderDetailActivity.class, 105, R.string.depot_transfer, 11),
                R.id.erpTransferExtensionDialogListMenuItem, ErpTransferExtensionDialogActivity.class);
        // The title adds the fiche number AMB-0001 after the data entry caption.
        assertEquals(dialog.getString(R.string.erp_transfer_data_entering) + " - AMB-0001", dialog.getTitle().toString());
        LinearLayout fields = dialog.findViewById(R.id.parentLinearLayout);
        TestSupport.waitFor(() -> fields.findViewWithTag("Spinner|4") != null);
        Spinner shipping = fields.findViewWithTag("Spinner|4");
        // The shipping field's query gives two entries, and the one at position 1 is saved as
        // ELDEN.
        assertEquals(2, shipping.getCount());
        shipping.setSelection(1);
        TestSupport.waitFor(() -> true);

        dialog.findViewById(R.id.okButton).performClick();
        TestSupport.waitFor(dialog::isFinishing);
        JSONObject value = erp.data().getJSONArray("erpTransferValues").getJSONObject(0);
        // This field is saved once for fiche 1101 with no line ref, so STLINEREF reads null.
        assertEquals("1101/null/4=ELDEN", value.getInt("STFICHEREF") + "/" + value.get("STLINEREF") + "/" + value.getInt("FIELDREF") + "=" + value.get("VALUE"));
    }
}
