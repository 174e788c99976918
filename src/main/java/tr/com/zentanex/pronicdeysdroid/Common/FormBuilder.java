/*
 * Builds Android form layouts at run time from lists of Invoice line descriptors. Each row is a
 * horizontal LinearLayout with a weight sum of 100. Lines become TextView, EditText or Spinner
 * views whose width, color, alignment, size and padding come from the line's fields. buildRows
 * splits lines by fieldGroupIndex into padded rows and passes each group to buildGroupedFields,
 * while buildFields fills read-only text from a JSON object. Shown values pass through
 * formatValue, and an empty value can hide other columns of its row through hideEmptyFields, which
 * finds them by tag. Spinner items load asynchronously in SpinnerLoader, which relies on the
 * context stored by buildRows.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.orders.adapter.JsonFieldAdapter;
import app.model.FormRow;
import app.model.Invoice;
import app.model.RemoteRecord;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;

public class FormBuilder {

    /**
     * SpinnerLoader builds its adapter and warning dialogs from this context, not from the context
     * passed to buildGroupedFields, so it holds whatever the most recent buildRows call supplied.
     */
    private static Context appContext;
    /**
     * Each successful spinner load assigns a new list here before filling it, rather than clearing
     * the previous list.
     */
    private static ArrayList<RemoteRecord> spinnerItems;

    /**
     * Appends a full-width row to contentView with 50 px padding on every side, a height that
     * wraps its content and a weight sum of 100, so child weights read as percentages. buildRows
     * makes one of these per field group.
     */
    private static LinearLayout createRow(Context context, LinearLayout contentView) {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams rowlayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowlayoutParams);
        rowLayout.setWeightSum((float)100);
        rowLayout.setPadding(50, 50, 50, 50);
        contentView.addView(rowLayout);

        return rowLayout;
    }

    /**
     * Returns the text formatted by dataType. options counts as a pattern only when it is neither
     * null nor the text "null". Without a pattern, a Float is rewritten by Double.toString, a
     * DateTime uses DateFormatUtil's default, and a String is left as it is. Any dataType other
     * than Float or DateTime takes the String path, and a null dataType throws
     * NullPointerException in the switch.
     */
    private static String formatValue(String number, String dataType, String options) {
        switch (dataType) {
            case "Float":
                Double amount = NumberParser.parseDouble(number);
                if (options == null || options.equals("null")) {
                    // Double.toString gives, for example, "3.5" for 3.5 and "1.0E7" for ten
                    // million.
                    number = Double.toString(amount);
                }
                else {
                    // options is a Formatter pattern for one double. For example, "%.2f" turns 3.5
                    // into "3.50" under a locale that uses a dot as decimal separator. A pattern
                    // meant for another type, such as "%d", throws
                    // IllegalFormatConversionException.
                    number = String.format(options, amount);
                }
                break;
            case "DateTime":
                try {
                    // Text that does not match this pattern throws ParseException, which the empty
                    // catch swallows, so number is returned unchanged.
                    Date date = DateUtils.parseDate(number, "yyyy-MM-dd'T'HH:mm:ss");
                    if (options == null || options.equals("null")) {
                        number = DateFormatUtil.format(date);
                    }
                    else number = DateFormatUtil.format(date, options);
                } catch (ParseException ignored) {
                }
                break;
            case "String":
            default:
                if (options != null && !options.equals("null"))
                    number = String.format(options, number);
                break;
        }
        return number;
    }

    /**
     * Arguments go in the order doInBackground reads them by index: query ref, spinner, two column
     * names (stored as label, then hint), and position. AsyncTask.execute must be called on the
     * main thread, and onPostExecute later runs there too.
     */
    private static void loadSpinnerItems(int settingRef, Spinner spinner, String valueColumn, String labelColumn, Integer position) {
        new SpinnerLoader().execute(settingRef, spinner, valueColumn, labelColumn, position);
    }

    /**
     * Puts lines that share a fieldGroupIndex into one padded row each, in order of first appearance.
     * appContext is set only here, and SpinnerLoader uses it to show its adapter and messages.
     */
    public static void buildRows(Context context, LinearLayout contentView, ArrayList<Invoice> aggregateInvoice) {
        appContext = context;
        ArrayList<Invoice> transactions = new ArrayList<>();
        List<Integer> list = new ArrayList<>();
        // Example: group indexes 2, 1, 2 give two rows. The first row is for group 2 and holds the
        // first and third lines, in list order; the second is for group 1. Each new group rescans
        // the whole list, so work grows with the square of its size.
        for (Invoice ls: aggregateInvoice) {
            if (!list.contains(ls.fieldGroupIndex)) {
                list.add(ls.fieldGroupIndex);
                LinearLayout rowLayout = createRow(context, contentView);
                for (Invoice s: aggregateInvoice) {
                    if (ls.fieldGroupIndex == s.fieldGroupIndex) {
                        transactions.add(s);
                    }
                }
                // buildGroupedFields adds its own group rows, one per rising rowIndex, inside this
                // padded row.
                buildGroupedFields(context, rowLayout, transactions);
                transactions = new ArrayList<>();
            }
        }
    }

    /**
     * Shows formatted values. The five-argument form with clearText true builds the same views
     * with empty text.
     */
    public static void buildFields(Context context, LinearLayout contentView, ArrayList<Invoice> invoiceLines, JSONObject jsonLines) {
        buildFields(context, contentView, invoiceLines, jsonLines, false);
    }

    /**
     * Builds read-only text views, one per line. A new group row starts whenever rowIndex rises
     * above the last one, so lines should come sorted by rowIndex. The first line's rowIndex must
     * exceed -1, or
     * rowLayout is still null when a view is added.
     */
    public static void buildFields(Context context, LinearLayout contentView, ArrayList<Invoice> invoiceLines, JSONObject jsonLines, boolean clearText) {
        LinearLayout rowLayout = null;
        Integer lastRowIndex = -1;
        String hiddenFields = "";
        for (Invoice invoice: invoiceLines) {
            // For example, rowIndex 0, 0, 1 gives two rows, while 0, 1, 0 puts the third line in
            // the second row because 0 is not above 1.
            if (invoice.rowIndex > lastRowIndex) {
                lastRowIndex = invoice.rowIndex;
                rowLayout = createGroupRow(context, contentView);
                // hiddenFields tracks the current row only, so it restarts with each new row.
                hiddenFields = "";
            }
            TextView textview = new TextView(context);
            // Tag is "rowIndex_columnIndex", e.g. 3 and 7 give "3_7". hideEmptyFields looks views
            // up by this same format.
            textview.setTag(String.format("%1$s_%2$s", invoice.rowIndex, invoice.columnIndex));
            // weight is the view's weight out of the row's weight sum of 100.
            if (invoice.weight > 0) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, invoice.weight);
                textview.setLayoutParams(layoutParams);
            }
            else textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // textColor must be a color string Color.parseColor accepts, or it throws
            // IllegalArgumentException.
            textview.setTextColor(Color.parseColor(invoice.textColor));
            // dataType must be non-null. It holds the data type name and is also passed to
            // formatValue.
            if (invoice.dataType.equals("Float")) {
                // Float values are end-aligned with 5 px right padding. The explicit padding below
                // replaces this whenever any side is positive.
                textview.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                textview.setPadding(0, 0, 5, 0);
            }
            if (invoice.bold) textview.setTypeface(textview.getTypeface(), Typeface.BOLD);
            // null or 0 keeps the default size. setTextSize(float) reads the value as scaled
            // pixels.
            if (invoice.textSize != null && invoice.textSize != 0) {
                textview.setTextSize(invoice.textSize);
            }
            // null or 0 keeps the default gravity.
            if (invoice.gravity != null && invoice.gravity != 0) {
                textview.setGravity(invoice.gravity);
            }
            // All four sides are set together, so a zero side among them becomes 0 even if an
            // earlier step set it.
            if (invoice.paddingLeft > 0 || invoice.paddingTop > 0 || invoice.paddingRight > 0 || invoice.paddingBottom > 0) {
                textview.setPadding(invoice.paddingLeft, invoice.paddingTop, invoice.paddingRight, invoice.paddingBottom);
            }
            String value;
            // When isField is set, name is a key into jsonLines. A missing key gives an empty
            // value, which then counts as empty for hiding. Otherwise name is the value itself.
            if (invoice.isField) {
                try {
                    value = jsonLines.getString(invoice.name);
                } catch (JSONException e) {
                    e.printStackTrace();
                    value = "";
                }
            }
            else value = invoice.name;
            // The text "null", which getString returns for a JSON null, becomes a real null and
            // skips formatting.
            if (value.equals("null")) {
                value = null;
            }
            if (value != null && !clearText) {
                value = formatValue(value, invoice.dataType, invoice.format);
            }
            // With clearText, every view gets empty text, so every line also passes the empty
            // check below and may hide columns.
            if (clearText) value = null;
            textview.setText(value);
            rowLayout.addView(textview);
            // hiddenFields takes the first non-null hideColumnsIfNull in the row. Each later line
            // only prefixes a ';', for example "4;5", then ";4;5", then ";;4;5". Below, it is used
            // only as a non-empty test.
            hiddenFields = (hiddenFields.length() == 0) ? (invoice.hideColumnsIfNull != null) ? invoice.hideColumnsIfNull : "" : String.format(";%1$s", hiddenFields);
            // An empty value hides the columns in this line's own hideColumnsIfNull within the
            // current row. For example, "4;5" on a line with rowIndex 2 hides the views tagged
            // "2_4" and "2_5". Views added to the row after this line are not affected.
            if (value == null || value.length() == 0) {
                if (hiddenFields.length() > 0 && invoice.hideColumnsIfNull != null) {
                    hideEmptyFields(rowLayout, invoice.rowIndex, invoice.hideColumnsIfNull);
                }
            }
        }
    }

    /**
     * Splits headerFields on ';' and hides each view under contentView tagged "jobId_piece",
     * matching the rowIndex_columnIndex tags set when views are built. Pieces with no matching
     * view are skipped, and views already gone are left as they are.
     */
    private static void hideEmptyFields(LinearLayout contentView, int jobId, String headerFields) {
        String[] fields = headerFields.split(";");
        for (String field: fields) {
            TextView textView = contentView.findViewWithTag(String.format("%1$s_%2$s", jobId, field));
            if (textView != null) {
                if (textView.getVisibility() == View.VISIBLE) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adds a full-width row with no padding, a MATCH_PARENT height and a weight sum of 100.
     * buildFields and buildGroupedFields each make one per rising rowIndex.
     */
    @NonNull
    private static LinearLayout createGroupRow(Context context, LinearLayout contentView) {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams rowlayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rowLayout.setLayoutParams(rowlayoutParams);
        rowLayout.setWeightSum((float)100);
        contentView.addView(rowLayout);
        return rowLayout;
    }

    /**
     * Like buildFields, but isField lines become input views: an EditText or a Spinner, chosen
     * by inputType. Read-only values come straight from name.
     */
    public static void buildGroupedFields(Context context, LinearLayout contentView, ArrayList<Invoice> aggregateInvoiceLines) {
        Integer lastRowIndex = -1;
        LinearLayout rowLayout = null;
        String hiddenFields = "";
        for (Invoice invoice: aggregateInvoiceLines) {
            if (invoice.rowIndex > lastRowIndex) {
                lastRowIndex = invoice.rowIndex;
                rowLayout = createGroupRow(context, contentView);
                hiddenFields = "";
            }
            // Read-only lines show name itself, formatted as in buildFields. Input lines take no
            // value from the line.
            if (!invoice.isField) {
                TextView textview = new TextView(context);
                textview.setTag(String.format("%1$s_%2$s", invoice.rowIndex, invoice.columnIndex));
                // The row takes the same tag as its latest view. findViewWithTag checks the row
                // before its children, so while the row holds that tag, hiding that column in
                // hideEmptyFields hides the whole row.
                rowLayout.setTag(String.format("%1$s_%2$s", invoice.rowIndex, invoice.columnIndex));
                if (invoice.weight > 0) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, invoice.weight);
                    textview.setLayoutParams(layoutParams);
                }
                else textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textview.setTextColor(Color.parseColor(invoice.textColor));
                if (invoice.dataType.equals("Float")) {
                    textview.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    textview.setPadding(0, 0, 5, 0);
                }
                if (invoice.bold) textview.setTypeface(textview.getTypeface(), Typeface.BOLD);
                if (invoice.textSize != null && invoice.textSize != 0) {
                    textview.setTextSize(invoice.textSize);
                }
                if (invoice.gravity != null && invoice.gravity != 0) {
                    textview.setGravity(invoice.gravity);
                }
                if (invoice.paddingLeft > 0 || invoice.paddingTop > 0 || invoice.paddingRight > 0 || invoice.paddingBottom > 0) {
                    textview.setPadding(invoice.paddingLeft, invoice.paddingTop, invoice.paddingRight, invoice.paddingBottom);
                }
                // name must be non-null here, or equals throws NullPointerException.
                String value = invoice.name;
                if (value.equals("null")) {
                    value = null;
                }
                if (value != null) {
                    value = formatValue(value, invoice.dataType, invoice.format);
                }
                textview.setText(value);
                rowLayout.addView(textview);
                // Uses the same row-scoped bookkeeping and hiding as buildFields.
                hiddenFields = (hiddenFields.length() == 0) ?  (invoice.hideColumnsIfNull != null) ? invoice.hideColumnsIfNull : "" : String.format(";%1$s", hiddenFields);
                if (value == null || value.length() == 0) {
                    if (hiddenFields.length() > 0 && invoice.hideColumnsIfNull != null) {
                        hideEmptyFields(rowLayout, invoice.rowIndex, invoice.hideColumnsIfNull);
                    }
                }
            }
            else {
                // inputType must be non-null for isField lines. A value other than "EditText" or
                // "Spinner" adds no view for that line.
                if (invoice.isField && invoice.inputType.equals("EditText")) {
                    EditText textview = new EditText(context);
                    // An EditText is tagged by erpTransferExtensionFieldRef alone. Its row is tagged
                    // "EditText|erpTransferExtensionFieldRef".
                    textview.setTag(String.format("%1$s", invoice.erpTransferExtensionFieldRef));
                    rowLayout.setTag(String.format("EditText|%1$s", invoice.erpTransferExtensionFieldRef));
                    if (invoice.weight > 0) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, invoice.weight);
                        textview.setLayoutParams(layoutParams);
                    }
                    else textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textview.setTextColor(Color.parseColor(invoice.textColor));
                    if (invoice.dataType.equals("Float")) {
                        textview.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        textview.setPadding(0, 0, 5, 0);
                    }
                    if (invoice.bold) textview.setTypeface(textview.getTypeface(), Typeface.BOLD);
                    if (invoice.textSize != null && invoice.textSize != 0) {
                        textview.setTextSize(invoice.textSize);
                    }
                    if (invoice.gravity != null && invoice.gravity != 0) {
                        textview.setGravity(invoice.gravity);
                    }
                    if (invoice.paddingLeft > 0 || invoice.paddingTop > 0 || invoice.paddingRight > 0 || invoice.paddingBottom > 0) {
                        textview.setPadding(invoice.paddingLeft, invoice.paddingTop, invoice.paddingRight, invoice.paddingBottom);
                    }
                    rowLayout.addView(textview);
                    // An EditText starts empty and never triggers hideEmptyFields; it only updates
                    // hiddenFields.
                    hiddenFields = (hiddenFields.length() == 0) ? (invoice.hideColumnsIfNull != null) ? invoice.hideColumnsIfNull : "" : String.format(";%1$s", hiddenFields);
                }
                else if (invoice.isField && invoice.inputType.equals("Spinner")) {
                    // Spinners get width, alignment, gravity and padding from the line, but no
                    // text color, bold or size settings.
                    Spinner spinner = new Spinner(context);
                    if (invoice.weight > 0) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, invoice.weight);
                        spinner.setLayoutParams(layoutParams);
                    }
                    else spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (invoice.dataType.equals("Float")) {
                        spinner.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        spinner.setPadding(0, 0, 5, 0);
                    }
                    if (invoice.gravity != null && invoice.gravity != 0) {
                        spinner.setGravity(invoice.gravity);
                    }
                    if (invoice.paddingLeft > 0 || invoice.paddingTop > 0 || invoice.paddingRight > 0 || invoice.paddingBottom > 0) {
                        spinner.setPadding(invoice.paddingLeft, invoice.paddingTop, invoice.paddingRight, invoice.paddingBottom);
                    }
                    rowLayout.addView(spinner);
                    // Items load only for a positive queryRef. The spinner gets its "Spinner|position"
                    // tag only after a load succeeds.
                    if (invoice.queryRef != null && invoice.queryRef > 0) {
                        // displayName and valueName arrive in doInBackground as label and hint,
                        // and erpTransferExtensionFieldRef becomes the position used in the
                        // spinner's tag.
                        loadSpinnerItems(invoice.queryRef, spinner, invoice.displayName, invoice.valueName, invoice.erpTransferExtensionFieldRef);
                    }
                }
            }
        }
    }

    /**
     * Runs the query on a background thread and binds the result on the main thread. Input arrives
     * as untyped Objects, so a wrong type at any index throws ClassCastException in
     * doInBackground.
     */
    private static class SpinnerLoader extends AsyncTask<Object, Void, FormRow> {
        @Override
        protected FormRow doInBackground(Object... integers) {
            // The payload is built before the request, so onPostExecute still gets the spinner,
            // names and position if the call throws.
            FormRow payload = new FormRow();
            int settingRef = (Integer) integers[0];
            payload.spinner = (Spinner) integers[1];
            payload.label = (String) integers[2];
            payload.hint = (String) integers[3];
            payload.position = (Integer) integers[4];
            try {
                // The server receives the current lgsetref from AppSettings and the query ref as
                // form parameters.
                NameValuePair[] parameters = new NameValuePair[] {
                        new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("queryref", Integer.toString(settingRef))
                };
                payload.field = ApiClient.postWithParams("order/geterptransferextensionfieldqueryresult", parameters);
            } catch (Exception e) {
                // On failure, field keeps whatever value new FormRow() gave it.
                e.printStackTrace();
            }
            return payload;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(FormRow payload) {
            // A successful result without data leaves the spinner unchanged.
            if (payload.field.success)  {
                spinnerItems = null;
                spinnerItems = new ArrayList<>();
                if (payload.field.data != null) {
                    // data must be a JSONArray, or this cast throws ClassCastException.
                    JSONArray jsonArray = (JSONArray) payload.field.data;
                    try {
                        // Each array element becomes one RemoteRecord wrapping its JSON object, in
                        // array order.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            RemoteRecord record = new RemoteRecord();
                            record.json = jsonArray.getJSONObject(i);
                            spinnerItems.add(record);
                        }
                        JsonFieldAdapter adapter = new JsonFieldAdapter(appContext, android.R.layout.simple_spinner_dropdown_item, spinnerItems, payload.label, payload.hint);
                        payload.spinner.setAdapter(adapter);
                        // The tag is set only after the adapter, for example position 12 gives
                        // "Spinner|12", so a spinner without this tag has no loaded items.
                        payload.spinner.setTag(String.format("Spinner|%1$s", payload.position));

                    } catch (JSONException e) {
                        // A bad element stops the loop before setAdapter, so the spinner stays
                        // empty and untagged.
                        e.printStackTrace();
                    }
                }
            }
            else if (payload.field.message != null) DialogHelper.showMessage(appContext, R.string.warning, payload.field.message);
        }
    }
}
