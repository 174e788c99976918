/*
 * Tests SettingActivity, which the login screen's settings button opens for a result. The first
 * test connects to a URL, gets the period list and saves the settings to a file named "Settings"
 * in the app's files directory. It then checks that the login screen restarts and loads those
 * values into AppSettings. The second test points the screen at a server that reports another
 * application and expects an error dialog. AppSettings fields are static and outlive a test, so
 * the @After method puts back the values the first test changes.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.MainActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.constants.ScannerBrand;
import app.model.Lot;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Resets lgSetRef to 1, page size to 20, scanner brand to None and error sound to false, so
     * later tests do not inherit the saved values.
     */
    @After
    public void restoreTheDefaults() {
        AppSettings.lgSetRef = 1;
        AppSettings.pageSize = 20;
        AppSettings.scannerBrand = ScannerBrand.None;
        AppSettings.errorSound = false;
    }

    @Test
    public void connectListsThePeriodsAndSaveStoresTheSettingsTheLoginReloads() throws Exception {
        // The URL ends in a slash; the typed text drops it so the test can see connect add it
        // back.
        String url = "http://127.0.0.1:" + TestSupport.server().port() + "/";
        AppSettings.setEndpoint("demo/");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.settingsTextView).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), opened.intent.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened.intent).setup().get();
        Spinner periods = settings.findViewById(R.id.periodsSpinner);
        // The first load, from the endpoint already set, fills two periods before the URL is
        // changed.
        TestSupport.waitFor(() -> periods.getCount() == 2);
        ((EditText) settings.findViewById(R.id.urlEditText)).setText(url.substring(0, url.length() - 1));
        // The old adapter is kept so the wait below can tell when connect has put in a new period
        // list.
        Object before = periods.getAdapter();
        settings.findViewById(R.id.connectButton).performClick();
        TestSupport.waitFor(() -> periods.getAdapter() != before);
        // Connect has put the trailing slash back onto the typed address.
        assertEquals(url, ((EditText) settings.findViewById(R.id.urlEditText)).getText().toString());
        assertEquals("2024", ((Lot) periods.getItemAtPosition(1)).name);

        periods.setSelection(1);
        ((EditText) settings.findViewById(R.id.recordCountEditText)).setText("50");
        ((Spinner) settings.findViewById(R.id.manufacturersSpinner)).setSelection(ScannerBrand.Honeywell.ordinal());
        ((CheckBox) settings.findViewById(R.id.errorMessageSoundCheckBox)).setChecked(true);
        // The always-true condition lets the test pass once through waitFor after the field
        // changes and before Save.
        TestSupport.waitFor(() -> true);
        settings.findViewById(R.id.saveTextView).performClick();
        assertTrue(settings.isFinishing());
        File file = new File(settings.getFilesDir(), "Settings");
        // The file holds five lines with no trailing newline: the URL, period reference 2 from
        // selecting the second period, page size 50, the brand name and the error sound flag.
        assertEquals(url + "\n2\n50\nHoneywell\ntrue", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        // result 1 restarts the login screen, which reads the file again
        shadowOf(login).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Result code 1 from Save makes the login screen finish and start itself again.
        assertTrue(login.isFinishing());
        Intent restart = shadowOf(login).getNextStartedActivity();
        // Endpoint and page size are reset before the restarted login is built, so the asserts
        // below pass only if it reads them back from the file.
        AppSettings.setEndpoint("demo/");
        AppSettings.pageSize = 20;
        Robolectric.buildActivity(LoginActivity.class, restart).setup();
        assertEquals(url, AppSettings.getEndpoint());
        assertEquals(2, AppSettings.lgSetRef);
        assertEquals(50, AppSettings.pageSize);
        assertEquals(ScannerBrand.Honeywell, AppSettings.scannerBrand);
        assertTrue(AppSettings.errorSound);
    }

    @Test
    public void theAddressOfAnotherApplicationsServerShowsTheConnectionError() throws Exception {
        TestSupport.server();
        ErpStandIn other = ErpStandIn.start(0);
        // The second server names a different application under "app", and connect answers that
        // with the message_6 dialog.
        other.data().put("app", "Another.App");
        try {
            AppSettings.setEndpoint("demo/");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.settingsTextView).performClick();
            Intent opened = shadowOf(login).getNextStartedActivity();
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
            ((EditText) settings.findViewById(R.id.urlEditText)).setText("http://127.0.0.1:" + other.port() + "/");
            settings.findViewById(R.id.connectButton).performClick();
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(settings.getString(R.string.message_6),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        } finally {
            // The second server is stopped in finally, so a failed assert does not leave it
            // running for later tests.
            other.stop();
        }
    }
}
