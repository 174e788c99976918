package tr.com.zentanex.pronicdeysdroid.Common;

import java.util.ArrayList;

/** Seçim bilgilerini statik olarak tutar. */
public class OrderSelectionState {
    /** The logged-in terminal's picking type */
    public static int pickingType;
    /* The permission codes of the login */
    public static ArrayList<Integer> permissions;
    /** The logged-in terminal's reference */
    public static int terminalRef;
    /* The order types (modules) of the login */
    public static ArrayList<Integer> modules;
}
