/*
 * Base fragment that only holds a title string for subclasses.
 */
package app.order.selection;

import android.app.Fragment;

public class TitledFragment extends Fragment {

    protected String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
