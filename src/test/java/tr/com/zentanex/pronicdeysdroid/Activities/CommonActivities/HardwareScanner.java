package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.constants.ScannerBrand;
import app.scan.config.ScanBroadcastKeys;
import app.services.monitor.ConnectionMonitor;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;

/** The device scanner as a login leaves it (a brand chosen, the hub listening), and its reads. */
public final class HardwareScanner {

    static void connect() {
        AppSettings.scannerBrand = ScannerBrand.Newland;
        AppSettings.scanner = new ConnectionMonitor(Robolectric.buildActivity(Activity.class).get());
        AppSettings.scanner.checkConnection();
    }

    /** The scanner's broadcast of one read barcode. */
    public static void read(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ScanBroadcastKeys.ACTION_SEND_SCAN_RESULT)
                .putExtra(ScanBroadcastKeys.EXTRA_SCAN_BARCODE, barcode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
