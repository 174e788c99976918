/*
 * Tests three label screens with a connected scanner: creating labels for an item, printing labels
 * for an existing barcode, and reprinting one. Each test fills a form, presses print, then reads
 * the labels and labelPrints arrays of erp.data() to see what was stored. The data starts with two
 * labels and no labelPrints array. So new labels appear from index 2 onward, and the has check at
 * the end shows that no print job was written.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.constants.ScannerBrand;
import app.model.Flags;
import app.orders.enums.KeyCodes;
import app.orders.model.UnitInfo;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LabelDialogsTest {

    /**
     * Set by login. The labels helper and the print job checks read from its data.
     */
    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
        // Connects a Newland scanner and has it check its connection, so scans sent through
        // HardwareScanner.read reach the open screen.
        HardwareScanner.connect();
    }

    @After
    public void disconnect() {
        // Sets the brand back to None after every test.
        AppSettings.scannerBrand = ScannerBrand.None;
        // Cleared here because one test sets this property, and a later test in the same JVM would
        // otherwise keep its spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The caller passes only extras; open sets the target class on that same intent. setup runs
     * the activity's lifecycle up to resumed.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent extras) {
        return Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Spinners fill asynchronously, so this waits until the adapter is set and holds at least one
     * entry.
     */
    private static Spinner loaded(Activity screen, int id) {
        Spinner spinner = screen.findViewById(id);
        TestSupport.waitFor(() -> spinner.getAdapter() != null && spinner.getCount() > 0);
        return spinner;
    }

    /**
     * optJSONArray gives null while no labels array exists.
     */
    private JSONArray labels() {
        return erp.data().optJSONArray("labels");
    }

    @Test
    public void labelsOfAPlannedLineAreCreatedWithTheEnteredAmountAndTheScreenCloses() throws Exception {
        // CloseAfterPrint true is why this test waits for the screen to finish. Without it, the
        // form clears and stays open, as in the scan test.
        CreateLabelDialogActivity screen = open(CreateLabelDialogActivity.class, new Intent().putExtra("Itemref", 1).putExtra("Variantref", 0)
                .putExtra("ItemCode", "HM-001").putExtra("ItemName", "Vida M6").putExtra("CloseAfterPrint", true));
        Spinner designs = loaded(screen, R.id.labelDesignsSpinner);
        assertEquals("HM-001", text(screen, R.id.itemCodeTextView));
        // HM-001 is offered three label kinds, and the design spinner starts on "Satış Etiketi".
        assertEquals(3, ((Spinner) screen.findViewById(R.id.labelKindsSpinner)).getCount());
        assertEquals("Satış Etiketi", ((Flags) designs.getSelectedItem()).name);
        loaded(screen, R.id.unitsSpinner);

        EditText amount = screen.findViewById(R.id.unitAmountEditText);
        // The amount is typed with its field focused. The main unit amount field then shows the
        // same 5, the value the label gets as AMOUNT with UOMREF 11.
        amount.requestFocus();
        amount.setText("5");
        assertEquals("5", text(screen, R.id.mainUnitAmountEditText));
        ((EditText) screen.findViewById(R.id.labelCountEditText)).setText("2");
        screen.findViewById(R.id.printButton).performClick();
        TestSupport.waitFor(screen::isFinishing);

        // With two labels already stored, a label count of 2 adds indexes 2 and 3. The last of
        // these gets barcode LB000004, BARCODEKIND 2 and design "1".
        assertEquals(4, labels().length());
        JSONObject label = labels().getJSONObject(3);
        assertEquals("LB000004", label.getString("BARCODE"));
        assertEquals(1, label.getInt("ITEMREF"));
        assertEquals(2, label.getInt("BARCODEKIND"));
        assertEquals(5, label.getDouble("AMOUNT"), 0);
        assertEquals(11, label.getInt("UOMREF"));
        assertEquals("1", label.getString("LABELDESIGNREF"));
    }

    @Test
    public void aScannedTrackedItemGetsItsNextErpBarcodesAndTheFormStaysForTheNextItem() throws Exception {
        // An empty intent opens a blank form, so the item has to come from a scan.
        CreateLabelDialogActivity screen = open(CreateLabelDialogActivity.class, new Intent());
        // Scanning 8690000000042 loads HM-003 and fills the ERP barcode field with SN0003. The
        // wait is on that field because it is filled asynchronously.
        HardwareScanner.read("8690000000042");
        TestSupport.waitFor(() -> text(screen, R.id.erpBarcodeEditText).equals("SN0003"));
        assertEquals("HM-003", text(screen, R.id.itemCodeTextView));
        // a tracked item gets no EAN label
        assertEquals(2, loaded(screen, R.id.labelKindsSpinner).getCount());
        loaded(screen, R.id.labelDesignsSpinner);
        loaded(screen, R.id.unitsSpinner);

        EditText amount = screen.findViewById(R.id.unitAmountEditText);
        amount.requestFocus();
        amount.setText("1");
        ((EditText) screen.findViewById(R.id.labelCountEditText)).setText("2");
        screen.findViewById(R.id.printButton).performClick();
        TestSupport.waitFor(() -> labels().length() == 4);
        // A count of 2 for the tracked item uses consecutive ERP barcodes SN0003 and SN0004, both
        // stored with BARCODEKIND 1 and BARCODETYPE 2.
        assertEquals("SN0003", labels().getJSONObject(2).getString("BARCODE"));
        assertEquals("SN0004", labels().getJSONObject(3).getString("BARCODE"));
        assertEquals(1, labels().getJSONObject(3).getInt("BARCODEKIND"));
        assertEquals(2, labels().getJSONObject(3).getInt("BARCODETYPE"));
        // Without CloseAfterPrint, the form clears after the print and the screen stays open for
        // another scan.
        TestSupport.waitFor(() -> text(screen, R.id.itemCodeTextView).isEmpty());
        assertTrue(!screen.isFinishing());
        // the next item's scan is taken in a row, and labelled too
        HardwareScanner.read("8690000000035");
        TestSupport.waitFor(() -> text(screen, R.id.itemCodeTextView).equals("HM-002"));
        loaded(screen, R.id.labelDesignsSpinner);
        loaded(screen, R.id.unitsSpinner);
        amount.requestFocus();
        amount.setText("1");
        ((EditText) screen.findViewById(R.id.labelCountEditText)).setText("1");
        screen.findViewById(R.id.printButton).performClick();
        // The second item's single label lands at index 4 with ITEMREF 2.
        TestSupport.waitFor(() -> labels().length() == 5);
        assertEquals(2, labels().getJSONObject(4).getInt("ITEMREF"));
        // a number that grows a digit keeps the letters before it
        ((EditText) screen.findViewById(R.id.erpBarcodeEditText)).setText("SN99");
        screen.findViewById(R.id.generateErpBarcodeButton).performClick();
        assertEquals("SN100", text(screen, R.id.erpBarcodeEditText));
    }

    @Test
    public void aChosenItemsEanLabelIsCreatedForTheChosenUnitBarcodeInItsUnit() throws Exception {
        // As on a device, an empty unit barcode list (the blank form after the print) selects nothing.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // This form also starts blank. Here the item comes from the item selection dialog, not
        // from a scan.
        CreateLabelDialogActivity screen = open(CreateLabelDialogActivity.class, new Intent());
        screen.findViewById(R.id.selectItemButton).performClick();
        // The select button starts ItemSelectionDialogActivity for a result. Robolectric only
        // records that start, so the test builds the dialog from the recorded intent and passes
        // its result code and intent back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        Activity selection = Robolectric.buildActivity(ItemSelectionDialogActivity.class, started.intent).setup().get();
        EditText search = selection.findViewById(R.id.searchEditText);
        search.setText("somun");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView items = selection.findViewById(R.id.itemListView);
        TestSupport.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
        shadowOf(items).performItemClick(0);
        selection.findViewById(R.id.okButton).performClick();
        shadowOf(screen).receiveResult(started.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("HM-002", text(screen, R.id.itemCodeTextView));

        // sales, buying and EAN labels; EAN lists the item's unit barcodes
        Spinner kinds = loaded(screen, R.id.labelKindsSpinner);
        assertEquals(3, kinds.getCount());
        // Index 2 is the third kind, which lists the item's two unit barcodes. Picking the second
        // one has to switch the unit to KOLI and the design to "EAN Etiketi". Both change
        // asynchronously, so one wait checks the two together.
        kinds.setSelection(2);
        Spinner unitBarcodes = loaded(screen, R.id.unitBarcodesSpinner);
        assertEquals(2, unitBarcodes.getCount());
        unitBarcodes.setSelection(1);
        Spinner units = loaded(screen, R.id.unitsSpinner);
        TestSupport.waitFor(() -> "KOLI".equals(((UnitInfo) units.getSelectedItem()).code)
                && "EAN Etiketi".equals(((Flags) ((Spinner) screen.findViewById(R.id.labelDesignsSpinner)).getSelectedItem()).name));

        EditText amount = screen.findViewById(R.id.unitAmountEditText);
        amount.requestFocus();
        amount.setText("1");
        ((EditText) screen.findViewById(R.id.labelCountEditText)).setText("1");
        screen.findViewById(R.id.printButton).performClick();
        TestSupport.waitFor(() -> labels().length() == 3);
        JSONObject label = labels().getJSONObject(2);
        // The EAN label uses the chosen unit barcode itself as BARCODE, with BARCODEKIND 3, UOMREF
        // 22 and design "3".
        assertEquals("8690000000035", label.getString("BARCODE"));
        assertEquals(3, label.getInt("BARCODEKIND"));
        assertEquals(22, label.getInt("UOMREF"));
        assertEquals("3", label.getString("LABELDESIGNREF"));
        // the form is blank for the next item
        TestSupport.waitFor(() -> text(screen, R.id.itemCodeTextView).isEmpty() && unitBarcodes.getCount() == 0);
    }

    @Test
    public void aBarcodesLabelsArePrintedWithTheDesignOfItsType() throws Exception {
        // Prints labels for existing barcode SN0001 of item 3, variant 0, with kind 1 and type 2.
        PrintLabelDialogActivity screen = open(PrintLabelDialogActivity.class, new Intent().putExtra("BarcodeKind", 1).putExtra("BarcodeType", 2)
                .putExtra("Barcoderef", 1).putExtra("Itemref", 3).putExtra("Variantref", 0).putExtra("Barcode", "SN0001")
                .putExtra("ItemCode", "HM-003").putExtra("ItemName", "Boya Beyaz"));
        assertEquals("SN0001", text(screen, R.id.barcodeTextView));
        Spinner designs = loaded(screen, R.id.labelDesignsSpinner);
        // The design spinner's first entry is "Malzeme Etiketi"; the print job expects design 4.
        assertEquals("Malzeme Etiketi", ((Flags) designs.getItemAtPosition(0)).name);

        ((EditText) screen.findViewById(R.id.labelCountEditText)).setText("3");
        screen.findViewById(R.id.printButton).performClick();
        TestSupport.waitFor(screen::isFinishing);
        JSONObject job = erp.data().getJSONArray("labelPrints").getJSONObject(0);
        // The job records design 4 and count 3, and the stored label at index 0 then has a
        // PRINTCOUNT of 3.
        assertEquals(4, job.getInt("LABELDESINGREF"));
        assertEquals(3, job.getInt("LABELCOUNT"));
        assertEquals(3, labels().getJSONObject(0).getInt("PRINTCOUNT"));
    }

    @Test
    public void aReprintTakesItsDesignTypeFromTheLabelModeParameterAndSendsTheEditedAmount() throws Exception {
        // labelMode is set to 2 before the screen opens, so the design list it loads starts with
        // "Geniş Etiket" and the job records design 7.
        TestSupport.parameter(KeyCodes.labelMode, 2);
        ReprintLabelDialogActivity screen = open(ReprintLabelDialogActivity.class, new Intent().putExtra("BarcodeKind", 1).putExtra("BarcodeType", 2)
                .putExtra("Barcoderef", 2).putExtra("Itemref", 3).putExtra("Variantref", 0).putExtra("Barcode", "SN0002")
                .putExtra("Uomref", 31).putExtra("LAmount", 2.5).putExtra("UnitCode", "LT"));
        // The LAmount extra 2.5 shows as the text "2.5", with unit LT from UnitCode.
        assertEquals("2.5", text(screen, R.id.displayAmountEditText));
        assertEquals("LT", text(screen, R.id.displayUnitTextView));
        Spinner designs = loaded(screen, R.id.labelDesignsSpinner);
        assertEquals("Geniş Etiket", ((Flags) designs.getItemAtPosition(0)).name);

        ((EditText) screen.findViewById(R.id.displayAmountEditText)).setText("4");
        ((EditText) screen.findViewById(R.id.labelCountEditText)).setText("1");
        screen.findViewById(R.id.printButton).performClick();
        TestSupport.waitFor(screen::isFinishing);
        JSONObject job = erp.data().getJSONArray("labelPrints").getJSONObject(0);
        assertEquals(7, job.getInt("LABELDESINGREF"));
        // The edited 4 replaces 2.5 as DISPLAYAMOUNT, and the Uomref extra 31 is sent as
        // DISPLAYUOMREF.
        assertEquals(4, job.getDouble("DISPLAYAMOUNT"), 0);
        assertEquals(31, job.getInt("DISPLAYUOMREF"));
    }

    /** A variant's barcode asks for the variant design type, on reprint the basic variant one: there are none. */
    @Test
    public void withoutADesignOfTheLabelsTypeNothingIsPrinted() throws Exception {
        // The same extras as in the print and reprint tests, except that Variantref is 5.
        Activity print = open(PrintLabelDialogActivity.class, new Intent().putExtra("BarcodeKind", 1).putExtra("BarcodeType", 2)
                .putExtra("Barcoderef", 1).putExtra("Itemref", 3).putExtra("Variantref", 5).putExtra("Barcode", "SN0001"));
        Activity reprint = open(ReprintLabelDialogActivity.class, new Intent().putExtra("BarcodeKind", 1).putExtra("BarcodeType", 2)
                .putExtra("Barcoderef", 2).putExtra("Itemref", 3).putExtra("Variantref", 5).putExtra("Barcode", "SN0002")
                .putExtra("Uomref", 31).putExtra("LAmount", 2.5).putExtra("UnitCode", "LT"));
        // Both screens get the same steps, and each must stay open after print is pressed.
        for (Activity screen : new Activity[]{print, reprint}) {
            Spinner designs = screen.findViewById(R.id.labelDesignsSpinner);
            // This waits only for an adapter, not for entries, because no matching design exists.
            TestSupport.waitFor(() -> designs.getAdapter() != null);
            ((EditText) screen.findViewById(R.id.labelCountEditText)).setText("1");
            screen.findViewById(R.id.printButton).performClick();
            assertFalse(screen.isFinishing());
        }
        // No print job was written by either screen, so the labelPrints array was never created.
        assertFalse(erp.data().has("labelPrints"));
    }
}
