/*
 * Covers the vehicle list and vehicle card screens against erp's vehicles array. A search on plate
 * text fills the list, OK returns the chosen vehicle's ref and plate, and the lock checkbox stores
 * the vehicle in static AppState fields. Modify and New start VehicleDetailActivity for a result;
 * each test builds that card from the captured intent and saves it back to erp. The @After clears
 * AppState's lock, ref and plate because those static fields outlive a test.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.GenaralActivities.DepotTransfer.DepotTransferOrderDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.Vehicle.VehicleDetailActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.Vehicle.VehicleListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.AppState;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class VehicleDialogsTest {

    private ErpStandIn erp;

    @Before
    public void login() throws Exception {
        erp = TestSupport.loggedIn();
    }

    @After
    public void unlock() {
        AppState.vehicleLocked = false;
        AppState.vehicleRef = 0;
        AppState.plate = "";
    }

    private static void search(Activity screen, String text) {
        // The text is set first and then an Enter key down is dispatched to start the search;
        // callers wait on the list afterwards.
        EditText search = screen.findViewById(R.id.searchEditText);
        search.setText(text);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aSearchedVehicleIsLockedForTheNextOrdersAndKeptOnTheDepotTransfer() throws Exception {
        // Order 11 is opened the way the depot transfer list opens it, so the vehicle list is
        // started from that screen's menu.
        DepotTransferOrderDetailActivity detail = Openers.detail(DepotTransferOrderDetailActivity.class, 105, R.string.depot_transfer, 11);
        Activity screen = Openers.fromMenu(detail, R.id.vehicleListMenuItem, VehicleListActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        search(screen, "06");
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // Searching 06 matches exactly one vehicle.
        assertEquals(1, list.getCount());

        ((CheckBox) screen.findViewById(R.id.lockVehichleCheckBox)).setChecked(true);
        // With the lock checked, OK both returns Vehicleref 2 with its plate and sets
        // AppState.vehicleLocked and vehicleRef.
        screen.findViewById(R.id.okButton).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(2, result.getIntExtra("Vehicleref", 0));
        assertEquals("06 XYZ 42", result.getStringExtra("Plate"));
        assertTrue(AppState.vehicleLocked);
        assertEquals(2, AppState.vehicleRef);

        // Handing the result back makes the detail screen post TRANSREF 2 on order 11 and add the
        // plate to its title.
        Openers.back(detail, screen);
        TestSupport.waitFor(() -> Openers.order(11).optInt("TRANSREF") == 2);
        assertEquals(detail.getString(R.string.depot_transfer) + " - AMB-0001 - 06 XYZ 42", detail.getTitle().toString());
    }

    @Test
    public void aVehicleRefAbove32767IsReturnedWhole() throws Exception {
        // The vehicle at index 1 gets ref 40000 before the list opens; the 06 search finds it, so
        // its ref must come back whole rather than cut down to a short.
        erp.data().getJSONArray("vehicles").getJSONObject(1).put("LOGICALREF", 40000);
        Activity screen = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
        search(screen, "06");
        TestSupport.waitFor(() -> ((ListView) screen.findViewById(R.id.listView)).getCount() == 1);
        screen.findViewById(R.id.okButton).performClick();
        assertEquals(40000, shadowOf(screen).getResultIntent().getIntExtra("Vehicleref", 0));
    }

    @Test
    public void aVehicleCardIsEditedAndANewOneSavedAndFoundByItsPlate() throws Exception {
        Activity list = Robolectric.buildActivity(VehicleListActivity.class).setup().get();
        search(list, "34 ABC");
        TestSupport.waitFor(() -> ((ListView) list.findViewById(R.id.listView)).getCount() == 1);
        list.findViewById(R.id.modifyButton).performClick();
        // Modify starts the card for a result; the card is built from that captured intent so it
        // opens on the listed vehicle.
        ShadowActivity.IntentForResult modify = shadowOf(list).getNextStartedActivityForResult();
        Activity card = Robolectric.buildActivity(VehicleDetailActivity.class, modify.intent).setup().get();
        // The wait is on the driver name because the card's fields fill in only after the vehicle
        // loads.
        TestSupport.waitFor(() -> text(card, R.id.driverNameEditText).equals("Ali"));
        assertEquals("12.5", text(card, R.id.tonnageEditText));
        // This vehicle opens at type position 0; position 1, chosen below, is saved as TYPE 2.
        assertEquals(0, ((Spinner) card.findViewById(R.id.typeSpinner)).getSelectedItemPosition());
        ((EditText) card.findViewById(R.id.telNrEditText)).setText("05559876543");
        ((Spinner) card.findViewById(R.id.typeSpinner)).setSelection(1);
        TestSupport.waitFor(() -> true);
        card.findViewById(R.id.saveButton).performClick();
        TestSupport.waitFor(card::isFinishing);
        JSONObject vehicle = erp.data().getJSONArray("vehicles").getJSONObject(0);
        assertEquals("05559876543", vehicle.getString("TELNR"));
        assertEquals(2, vehicle.getInt("TYPE"));
        // PLATE2 is saved as JSON null.
        assertTrue(vehicle.isNull("PLATE2"));

        list.findViewById(R.id.newButton).performClick();
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity blank = Robolectric.buildActivity(VehicleDetailActivity.class, opened).setup().get();
        // New starts a card titled new_vehicle with no vehicle loaded.
        assertEquals(list.getString(R.string.new_vehicle), blank.getTitle().toString());
        ((EditText) blank.findViewById(R.id.plateEditText)).setText("35 KLM 77");
        ((EditText) blank.findViewById(R.id.volumeEditText)).setText("18");
        blank.findViewById(R.id.saveButton).performClick();
        TestSupport.waitFor(blank::isFinishing);
        // The new vehicle is appended at index 2, after the two existing entries, and is saved as
        // active.
        JSONObject added = erp.data().getJSONArray("vehicles").getJSONObject(2);
        assertEquals("35 KLM 77", added.getString("PLATE"));
        assertEquals(18, added.getDouble("VOLUME"), 0);
        assertTrue(added.getBoolean("ISACTIVE"));

        // back in the list, the returned plate is searched
        shadowOf(list).receiveResult(opened, shadowOf(blank).getResultCode(), shadowOf(blank).getResultIntent());
        // Both the search text and a single listed row are awaited, since the list fills only
        // after the search on the returned plate answers.
        TestSupport.waitFor(() -> text(list, R.id.searchEditText).equals("35 KLM 77") && ((ListView) list.findViewById(R.id.listView)).getCount() == 1);
    }
}
