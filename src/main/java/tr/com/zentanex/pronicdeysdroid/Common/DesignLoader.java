/*
 * Requests the server-side layout of a named list and turns it into a list of column descriptions.
 * fetchDesign posts the list name and the device's language code to the order/adapterdesigndetail
 * endpoint and returns the raw Setting. parseColumns then takes that result and walks its JSON
 * array, copying each element's keys into an Invoice. Request and JSON errors are printed rather
 * than thrown.
 */
package tr.com.zentanex.pronicdeysdroid.Common;

import android.app.Activity;

import app.model.Invoice;
import app.model.Setting;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;

public class DesignLoader {

    /**
     * Only the first name is used, so at least one must be passed; a call with no names fails with
     * ArrayIndexOutOfBoundsException before any request is made.
     */
    public static Setting fetchDesign(String... listNames) {
        String listName = listNames[0];
        Setting response = new Setting();
        // The default locale's language code, such as "en", is sent alongside the list name.
        String languageTo = Locale.getDefault().getLanguage();
        try {
            response = ApiClient.postWithParams("order/adapterdesigndetail", new NameValuePair[]{
                    new NameValuePair("listViewName", listName),
                    new NameValuePair("language", languageTo),
            });
        } catch (Exception e) {
            // On any failure the Setting created above is returned unchanged, so callers get an
            // object rather than null and must check its fields.
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Returns an empty list when the response is not successful or carries no data.
     */
    public static ArrayList<Invoice> parseColumns(Activity activity, Setting response) {
        ArrayList<Invoice> detail = new ArrayList<>();

        if (response.success) {
            if (response.data != null) {
                // The cast is not checked, so data must hold a JSONArray whenever it is non-null.
                JSONArray designState = (JSONArray) response.data;
                try {
                    for (int i = 0; i < designState.length(); i++) {
                        Invoice item = new Invoice();
                        JSONObject curr = designState.getJSONObject(i);
                        // An element whose LOGICALREF is missing or null is not read at all, yet
                        // it still adds a default Invoice at its position.
                        if (!curr.isNull("LOGICALREF")) {
                            // Read only to make sure the reference is numeric
                            curr.getInt("LOGICALREF");
                            // Each key below is copied only when it is present and non-null, so
                            // absent keys keep the Invoice's own default. getInt and getBoolean
                            // also accept numeric or "true"/"false" strings, so a ROWINDEX of "3"
                            // gives 3.
                            if (!curr.isNull("ISFIELD"))
                                item.isField = curr.getBoolean("ISFIELD");
                            if (!curr.isNull("NAME"))
                                item.name = curr.getString("NAME");
                            if (!curr.isNull("ROWINDEX"))
                                item.rowIndex = curr.getInt("ROWINDEX");
                            if (!curr.isNull("COLUMNINDEX"))
                                item.columnIndex = curr.getInt("COLUMNINDEX");
                            if (!curr.isNull("WEIGHT"))
                                item.weight = curr.getInt("WEIGHT");
                            if (!curr.isNull("BOLD"))
                                item.bold = curr.getBoolean("BOLD");
                            if (!curr.isNull("TEXTCOLOR"))
                                item.textColor = curr.getString("TEXTCOLOR");
                            if (!curr.isNull("DATATYPE"))
                                item.dataType = curr.getString("DATATYPE");
                            if (!curr.isNull("FORMAT"))
                                item.format = curr.getString("FORMAT");
                            if (!curr.isNull("TEXTSIZE"))
                                item.textSize = curr.getInt("TEXTSIZE");
                            if (!curr.isNull("GRAVITY"))
                                item.gravity = curr.getInt("GRAVITY");
                            if (!curr.isNull("PADDING_LEFT"))
                                item.paddingLeft = curr.getInt("PADDING_LEFT");
                            if (!curr.isNull("PADDING_TOP"))
                                item.paddingTop = curr.getInt("PADDING_TOP");
                            if (!curr.isNull("PADDING_RIGHT"))
                                item.paddingRight = curr.getInt("PADDING_RIGHT");
                            if (!curr.isNull("PADDING_BOTTOM"))
                                item.paddingBottom = curr.getInt("PADDING_BOTTOM");
                            if (!curr.isNull("HIDECOLUMNSIFNULL"))
                                item.hideColumnsIfNull = curr.getString("HIDECOLUMNSIFNULL");
                            if (!curr.isNull("ERPTRANSFEREXTENSIONFIELDREF"))
                                item.erpTransferExtensionFieldRef = curr.getInt("ERPTRANSFEREXTENSIONFIELDREF");
                            if (!curr.isNull("FIELDGROUPINDEX"))
                                item.fieldGroupIndex = curr.getInt("FIELDGROUPINDEX");
                            if (!curr.isNull("INPUTTYPE"))
                                item.inputType = curr.getString("INPUTTYPE");
                            if (!curr.isNull("QUERYREF"))
                                item.queryRef = curr.getInt("QUERYREF");
                            if (!curr.isNull("DISPLAYNAME"))
                                item.displayName = curr.getString("DISPLAYNAME");
                            if (!curr.isNull("VALUENAME"))
                                item.valueName = curr.getString("VALUENAME");
                        }

                        // The item is added whether or not the element had a LOGICALREF, so list
                        // positions stay aligned with the array.
                        detail.add(item);
                    }
                } catch (JSONException e) {
                    // Items parsed before the failing element stay in the list; if the element at
                    // index 2 is malformed, the first two items are returned.
                    e.printStackTrace();
                }
            } else if (response.message != null) {
                // Only a successful response without data shows its message in a warning dialog;
                // an unsuccessful response returns the empty list without any message.
                DialogHelper.showMessage(activity, R.string.warning, response.message);
            }
        }
        return detail;
    }

}
