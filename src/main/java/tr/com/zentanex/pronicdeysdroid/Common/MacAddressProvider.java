/*
 * Turns the device's android_id setting into upper-case two-character groups joined by colons, so
 * "abcd12" becomes "AB:CD:12". A null or empty id returns "", and any exception returns a fixed
 * colon-separated string.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.content.Context;
import android.provider.Settings;

public class MacAddressProvider {

    public static String getMacAddress(Context context) {
        try {
            String serialNumber = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (serialNumber == null || serialNumber.isEmpty()) {
                return "";
            }
            StringBuilder formatted = new StringBuilder();
            for (int i = 0; i < serialNumber.length(); i += 2) {
                formatted.append(serialNumber.substring(i, i + 2).toUpperCase());
                // No colon follows the last group.
                if (i < serialNumber.length() - 2) formatted.append(":");
            }
            return formatted.toString();
        } catch (Exception e) {
            return "02:00:00:00:00:00:00:00";
        }
    }
}
