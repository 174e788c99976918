/*
 * Static fields hold one vehicle's reference, lock flag and plate app-wide.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

public class AppState {
    public static int vehicleRef;
    public static boolean vehicleLocked;
    public static String plate;

    public AppState() {
    }
}
