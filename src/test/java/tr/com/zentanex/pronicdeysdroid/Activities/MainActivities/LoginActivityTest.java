/*
 * Drives LoginActivity under Robolectric in three cases: a refused licence in server mode, a
 * demo-mode login that opens MainActivity, and a wrong password that brings up an alert. Each test
 * prepares shared state through TestSupport and AppSettings before it builds the screen. It then
 * polls with TestSupport.waitFor, because the state it checks is not there yet when setup()
 * returns. Setting the endpoint to "demo/" puts the screen on the path the second and third tests
 * rely on.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.MainActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void inServerModeTheRefusedLicenceBlocksAndItsOkClosesTheScreen() throws Exception {
        TestSupport.server();
        // The device id written here comes back in the dialog text upper-cased and split into
        // pairs with colons, so "a1b2c3d4" shows as "A1:B2:C3:D4".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2c3d4");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.message_10) + " (A1:B2:C3:D4)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog cannot be cancelled and the login button stays disabled, so the dialog's
        // positive button is the only way on from here.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(login.findViewById(R.id.loginTextView).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The always-true condition makes the test go through waitFor once after the click before
        // it checks that the screen is finishing.
        TestSupport.waitFor(() -> true);
        assertTrue(login.isFinishing());
    }

    @Test
    public void inDemoModeTheTerminalsLoadAndTheRightPasswordOpensTheMainScreen() throws Exception {
        TestSupport.server();
        AppSettings.setEndpoint("demo/");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner terminals = login.findViewById(R.id.terminalsSpinner);
        // The login button is enabled only after the terminals have loaded, so this wait also
        // guards the spinner reads below.
        TestSupport.waitFor(() -> login.findViewById(R.id.loginTextView).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.demoTextView).getVisibility());
        // Position 1 is the second terminal, so at least two terminals were loaded.
        assertEquals("TERMINAL-02", terminals.getItemAtPosition(1));

        ((EditText) login.findViewById(R.id.passwordEditText)).setText("1");
        login.findViewById(R.id.loginTextView).performClick();
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Password "1" on the default terminal leaves terminal reference 1 and modules 1 through 5
        // in the static OrderSelectionState, where MainActivity finds them next.
        assertEquals(1, OrderSelectionState.terminalRef);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), OrderSelectionState.modules);
    }

    @Test
    public void aWrongPasswordShowsTheLoginAlert() throws Exception {
        TestSupport.server();
        AppSettings.setEndpoint("demo/");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor(() -> login.findViewById(R.id.loginTextView).isEnabled());

        ((EditText) login.findViewById(R.id.passwordEditText)).setText("9");
        login.findViewById(R.id.loginTextView).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.login_alert_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // No activity was started, so a wrong password keeps the user on the login screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
