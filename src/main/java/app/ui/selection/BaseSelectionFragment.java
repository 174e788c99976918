/*
 * Fragment base that only carries a settable title string, shared by the selection fragments.
 */
package app.ui.selection;

import android.app.Fragment;

public class BaseSelectionFragment extends Fragment {
    protected String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
