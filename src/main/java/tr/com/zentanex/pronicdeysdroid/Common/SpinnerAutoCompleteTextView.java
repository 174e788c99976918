/*
 * Makes an auto-complete field behave like a spinner. A tap runs the adapter's filter with no
 * query and opens the dropdown listing every item, and empty text counts as enough to filter.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class SpinnerAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public SpinnerAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(v -> showAllItems());
    }

    /**
     * Boş filtreyi çalıştırıp tam listeyi açar.
     */
    public void showAllItems() {
        if (!isEnabled() || getFilter() == null) return;

        requestFocus();
        // Because the current text is selected, the next keystroke replaces it instead of adding
        // to it.
        selectAll();
        final String query = getText().toString();

        // Filtre sonucu geldiğinde metin değişmemişse açılır listeyi gösterir.
        getFilter().filter(null, count -> {
            // The other checks drop a late result if the view was detached, lost focus or was
            // disabled while filtering ran.
            if (isAttachedToWindow() && hasFocus() && isEnabled() && query.contentEquals(getText())) {
                showDropDown();
            }
        });
    }

    // Boş filtre de geçerli sayılır.
    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
