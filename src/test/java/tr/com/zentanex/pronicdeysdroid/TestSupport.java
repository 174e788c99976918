package tr.com.zentanex.pronicdeysdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.services.monitor.ConnectionMonitor;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;

/** Starts the ERP stand-in for the tests and leaves the app as a login leaves it. */
public final class TestSupport {

    private static ErpStandIn server;

    /** The stand-in, started once and set as the server address in the settings. */
    public static ErpStandIn server() throws Exception {
        if (server == null)
            server = ErpStandIn.start(0);
        String url = "http://127.0.0.1:" + server.port() + "/";
        AppSettings.setEndpoint(url);
        System.setProperty("demo.server.url", url);
        return server;
    }

    /** The stand-in with its seed data, and the state a login of TERMINAL-01 leaves (with the scanner hub). */
    public static ErpStandIn loggedIn() throws Exception {
        ErpStandIn erp = server();
        erp.reset();
        JSONObject terminal = erp.data().getJSONArray("terminals").getJSONObject(0);
        OrderSelectionState.terminalRef = terminal.getInt("TERMINALREF");
        OrderSelectionState.pickingType = terminal.getInt("PICKINGTYPE");
        OrderSelectionState.modules = ints(terminal.getJSONArray("MODULES"));
        OrderSelectionState.permissions = ints(terminal.getJSONArray("PERMISSIONS"));
        AppSettings.scanner = new ConnectionMonitor(Robolectric.setupActivity(Activity.class));
        ParameterCache.loadParameters();
        waitFor(() -> {
            try {
                ParameterCache.getParameter(9);
                return true;
            } catch (NullPointerException notLoaded) {
                return false;
            }
        });
        return erp;
    }

    /** Sets a parameter on the stand-in and reloads the parameters, after loggedIn. */
    public static void parameter(int key, int value) throws Exception {
        server().data().getJSONObject("parameters").put(Integer.toString(key), Integer.toString(value));
        ParameterCache.loadParameters();
        waitFor(() -> ParameterCache.getParameter(key) == value);
    }

    /**
     * Runs the main looper until the condition holds, while the server calls finish; then a
     * little longer, so a screen also reads the reply of a call whose effect the condition saw
     * on the stand-in.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                for (int i = 0; i < 10; i++) {
                    sleep();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static ArrayList<Integer> ints(JSONArray array) throws Exception {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getInt(i));
        return list;
    }
}
