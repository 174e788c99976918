/*
 * Ties a SpinnerAutoCompleteTextView and a button to a list of items, so the field can only end up
 * holding an item from that list. selected is set when a row is picked, and the text is then
 * rewritten to that item's label. Typing clears selected. Losing focus or calling getSelected
 * clears any text that doesn't match the selected item's label. suppressTextChange marks text
 * changes made by syncText so the watcher ignores them.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Seçenekleri filtre adapteri ve Android filtreleme motoru ile kullanır.
 */
public class AutoCompleteBinder<T> {
    /**
     * The label is used both as the text shown for an item and as the text that filter queries are
     * matched against.
     */
    public interface Labeler<T> { String toLabel(T item); }

    private final SpinnerAutoCompleteTextView textView;
    private final Labeler<T> labeler;
    private T selected;
    private boolean suppressTextChange;

    public AutoCompleteBinder(SpinnerAutoCompleteTextView textView, View button, Labeler<T> labeler) {
        this.textView = textView;
        this.labeler = labeler;
        textView.setAdapter(new FilterAdapter(new ArrayList<>()));
        textView.setEnabled(false);
        textView.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes the filtered rows, and getItem reads from shownItems, so the
            // item taken is the one that was on screen.
            selected = (T) parent.getItemAtPosition(position);
            syncText();
        });
        button.setOnClickListener(view -> textView.showAllItems());
        textView.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && !textView.isPerformingCompletion()) validateText();
        });
        textView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only user edits get this far, because changes from syncText or from applying a
                // completion leave selected as it was.
                if (!suppressTextChange && !textView.isPerformingCompletion()) selected = null;
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void validateText() {
        // Example: with "Red" selected, typing until the text reads "Re" makes the label differ,
        // so both the selection and the text are cleared.
        if (selected == null || !labeler.toLabel(selected).contentEquals(textView.getText())) {
            selected = null;
            syncText();
            textView.dismissDropDown();
        }
    }

    private void syncText() {
        suppressTextChange = true;
        try {
            // Passing false stops setText from running the filter and popping up the dropdown.
            textView.setText(selected == null ? "" : labeler.toLabel(selected), false);
        } finally {
            suppressTextChange = false;
        }
    }

    public T getSelected() {
        validateText();
        return selected;
    }

    public void setItems(ArrayList<T> items, int selectedCode) {
        textView.dismissDropDown();
        textView.setAdapter(new FilterAdapter(items));
        // selectedCode is a position in items, so -1 or an out-of-range value such as 3 in a list
        // of 3 leaves nothing selected.
        selected = selectedCode >= 0 && selectedCode < items.size() ? items.get(selectedCode) : null;
        syncText();
        textView.setEnabled(!items.isEmpty());
    }

    private class FilterAdapter extends ArrayAdapter<T> {
        private final ArrayList<T> allItems;
        private ArrayList<T> shownItems;
        private final Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // Matching is a case-insensitive substring test on the trimmed query. A null or
                // blank query keeps every item, which is how showAllItems lists them all.
                String filterText = query == null ? "" : query.toString().trim()
                        .toLowerCase(Locale.getDefault());
                ArrayList<T> matches = new ArrayList<>();
                for (T item : allItems) {
                    if (filterText.isEmpty() || labeler.toLabel(item).toLowerCase(Locale.getDefault())
                            .contains(filterText)) matches.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence query, FilterResults results) {
                // publishResults runs on the UI thread, where swapping shownItems and notifying
                // redraws the dropdown.
                shownItems = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }

            @Override public CharSequence convertResultToString(Object value) {
                return labeler.toLabel((T) value);
            }
        };

        FilterAdapter(ArrayList<T> items) {
            // The superclass gets an empty list because count and items come from the overrides
            // over shownItems. allItems is a copy, so later changes to the caller's list don't
            // change the options.
            super(textView.getContext(), R.layout.adapter_selection_comboboxitem, new ArrayList<>());
            allItems = new ArrayList<>(items);
            shownItems = new ArrayList<>(items);
        }

        @Override public Filter getFilter() { return filter; }
        @Override public int getCount() { return shownItems.size(); }
        @Override public T getItem(int position) { return shownItems.get(position); }
        @Override public View getDropDownView(int position, View view, ViewGroup parent) {
            return getView(position, view, parent);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.adapter_selection_comboboxitem, parent, false);
            }
            TextView label = view.findViewById(R.id.nameTextView);
            label.setText(labeler.toLabel(getItem(position)));
            return view;
        }
    }
}
