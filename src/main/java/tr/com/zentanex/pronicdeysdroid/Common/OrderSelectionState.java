package tr.com.zentanex.pronicdeysdroid.Common;

import java.util.ArrayList;

/** Seçim bilgilerini statik olarak tutar. */
public class OrderSelectionState {
    /** Seçili indexi gösterir */
    public static int selectedIndex;
    /* All selected indexes */
    public static ArrayList<Integer> selectedIndexes;
    /** Seçilinin id sini gösterir */
    public static int selectedId;
    /* All selected id's */
    public static ArrayList<Integer> selectedIds;
}
