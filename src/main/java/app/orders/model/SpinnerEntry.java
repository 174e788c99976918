/*
 * Plain holder tying an Android Spinner to its texts, a nullable selected id and a ConfigEntry.
 */
package app.orders.model;

import android.widget.Spinner;

public class SpinnerEntry {

    public Spinner spinner;
    public String label;
    public String hint;
    public Integer selectedId;
    public ConfigEntry entry;
}
