package tr.com.zentanex.pronicdeysdroid.Common;

import java.util.ArrayList;

/** Seçim bilgilerini statik olarak tutar. */
public class OrderSelectionState {
    /** Seçili indexi gösterir */
    public static int pickingType;
    /* All selected indexes */
    public static ArrayList<Integer> permissions;
    /** Seçilinin id sini gösterir */
    public static int terminalRef;
    /* All selected id's */
    public static ArrayList<Integer> modules;
}
