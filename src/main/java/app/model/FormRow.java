/*
 * Plain holder tying a Setting and an Android Spinner to a label, hint and position.
 */
package app.model;

import android.widget.Spinner;

public class FormRow {

    public Setting field;
    public Spinner spinner;
    public String label;
    public String hint;
    public Integer position;

}
