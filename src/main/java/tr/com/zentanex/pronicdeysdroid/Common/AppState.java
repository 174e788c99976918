package tr.com.zentanex.pronicdeysdroid.Common;

/**
 * Only static fields are used; instances carry no state of their own.
 */
public class AppState {
    public static int count;
    public static boolean enabled;
    public static String label;

    public AppState() {
    }
}
