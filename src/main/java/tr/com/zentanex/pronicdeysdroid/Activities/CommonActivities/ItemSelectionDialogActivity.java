/*
 * Lets the user page through items fetched from the server, search them by text, pick one row and
 * return that row's fields to the calling activity as its result. onCreate reads the EnterAmount
 * extra, wires the views and listeners, then starts an unfiltered search. Every search path shows
 * a progress dialog and runs ItemSearchTask, which posts the barcode, search text, page number and
 * page size to order/itempagedlist. onPostExecute dismisses the dialog, rebuilds the list from the
 * returned count and rows, and updates the page label. The fields pageNumber, totalCount, barcode
 * and searchText are shared by the listeners and the task, so the paging buttons and swipe refresh
 * repeat the last search.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.orders.adapter.ItemAdapter;
import app.model.Setting;
import app.model.Item;
import app.constants.ResultCodes2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.NumberParser;
import tr.com.zentanex.pronicdeysdroid.R;

public class ItemSelectionDialogActivity extends AppCompatActivity {

    /**
     * Holds this activity so that the anonymous listeners and the task can use it as the context
     * for dialogs, toasts and the adapter.
     */
    private Activity activity;
    /**
     * Replaced by a new dialog before each search; onPostExecute dismisses it, and so does the
     * catch block when the request throws.
     */
    private ProgressDialog progressDialog;
    /**
     * Index of the chosen row. It starts at 0, is reset to 0 after a load with rows and to -1
     * after an empty load; selectItem does nothing while it is negative.
     */
    private int selectedPosition = 0;
    private EditText searchEditText;
    private TextView pageTextView;
    private Button prevButton;
    private Button nextButton;
    private LinearLayout amountLayout;
    private EditText amountEditText;
    private Button okButton;
    private Button cancelButton;
    private ListView itemListView;
    private SwipeRefreshLayout refreshLayout;
    private InputMethodManager inputMethodManager;
    /**
     * Taken from the EnterAmount extra. It decides both whether the amount field is shown and
     * which extras selectItem returns.
     */
    private boolean enterAmount;
    /**
     * The last search criteria, kept so that paging and refresh can resend them. A text search
     * from the Enter key always clears barcode to null.
     */
    private String barcode;
    private String searchText;
    /**
     * One-based page index. The task reads this field when it runs, so each caller sets it before
     * calling search.
     */
    private int pageNumber = 1;
    /**
     * Total record count from the first element of the last successful response. The next button
     * uses it as its bound.
     */
    private int totalCount = 0;


    /**
     * Stores the criteria before starting the task, so later page changes reuse them. Every caller
     * shows the progress dialog first, and the task dismisses it.
     */
    private void search(String barcode, String searchText) {
        this.barcode = barcode;
        this.searchText = searchText;
        new ItemSearchTask().execute(this.barcode, this.searchText);
    }

    private void setListeners() {
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // every event other than a key press is passed on, except Enter's
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return keyCode == KeyEvent.KEYCODE_ENTER;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        // Enter restarts at page 1. An empty field sends null as the text, which
                        // gives the same unfiltered search as onCreate.
                        pageNumber = 1;
                        progressDialog = ProgressDialog.show(activity, getString(R.string.loading), getString(R.string.please_wait), true, false);

                        String text = null;
                        if (searchEditText.getText().length() > 0) {
                            text = searchEditText.getText().toString();
                        }
                        search(null, text);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects all the text so that typing replaces it. It also restores text input,
                // because hideKeyboard set the type to TYPE_NULL at start.
                if (v.isPressed()) {
                    searchEditText.setSelection(0, searchEditText.getText().length());
                    searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays put on page 1. Otherwise it reloads the previous page with the stored
                // criteria.
                if (pageNumber > 1) {
                    pageNumber--;
                    progressDialog = ProgressDialog.show(activity, getString(R.string.loading), getString(R.string.please_wait), true, false);
                    search(barcode, searchText);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves on only while records remain past this page. With page size 20 and a total
                // of 45, page 2 (40 < 45) can advance, but page 3 (60 >= 45) cannot.
                if (pageNumber * AppSettings.pageSize < totalCount) {
                    pageNumber++;
                    progressDialog = ProgressDialog.show(activity, getString(R.string.loading), getString(R.string.please_wait), true, false);
                    search(barcode, searchText);
                }
            }
        });


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A tap only records the row. The result is built when the OK button calls selectItem.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                view.setSelected(true);
                selectedPosition = position;
            }
        });

        // Reloads from page 1 with the same criteria. onPostExecute stops the spinner in both its
        // success and failure branches.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNumber = 1;
                progressDialog = ProgressDialog.show(activity, getString(R.string.loading), getString(R.string.please_wait), true, false);
                search(barcode, searchText);
            }
        });

    }

    private void findViews() {
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        pageTextView = (TextView) findViewById(R.id.pageTextView);
        prevButton = (Button) findViewById(R.id.prevButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        amountLayout = (LinearLayout) findViewById(R.id.amountLinearLayout);
        amountEditText = (EditText) findViewById(R.id.amountEditText);
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        itemListView = (ListView) findViewById(R.id.itemListView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    }

    /**
     * A missing extra gives false, which is list-only mode.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        enterAmount = intent.getBooleanExtra("EnterAmount", false);
    }

    /**
     * TYPE_NULL keeps the soft keyboard from opening when the field gains focus. The click
     * listener on the field switches it back to text input.
     */
    private void hideKeyboard() {
        searchEditText.setInputType(InputType.TYPE_NULL);
        inputMethodManager.hideSoftInputFromWindow(
                searchEditText.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void updateAmountVisibility() {
        amountLayout.setVisibility((enterAmount) ? View.VISIBLE : View.GONE);
    }


    /**
     * Returns the highlighted row to the caller. The extras it returns depend on enterAmount; in
     * amount mode the caller also gets the typed quantity.
     */
    private void selectItem() {
        // The index is -1 after an empty load, so nothing happens then.
        if (selectedPosition >= 0) {
            Item item = (Item) itemListView.getItemAtPosition(selectedPosition);
            // A row whose itemRef is 0 or unset is refused with message_25.
            if (item != null && item.itemRef > 0) {
                Intent intent = new Intent();
                // The extras differ by mode. The value behind each key follows the parse in
                // onPostExecute: for example, Itemref is ITEMREF kept in itemRef and Variantref
                // is VARIANTREF kept in variantRef.
                if (!enterAmount) {
                    intent.putExtra("CardType", item.cardType);
                    intent.putExtra("TrackType", item.trackType);
                    intent.putExtra("Itemref", item.itemRef);
                    intent.putExtra("Variantref", item.variantRef);
                    intent.putExtra("Usref", item.usRef);
                    intent.putExtra("ItemCode", item.itemCode);
                    intent.putExtra("ItemName", item.itemName);
                    intent.putExtra("TransferAsLot", item.transferAsLot);
                    intent.putExtra("DefaultUsref", item.defaultUsRef);
                    intent.putExtra("DefaultUomref", item.defaultUomRef);
                    // Cancel calls finish without setting a result, so only the two branches here
                    // return SUCCESS.
                    setResult(ResultCodes2.SUCCESS, intent);
                    finish();

                } else {
                    // An empty field shows message_11. If the text parses to zero or less, the
                    // dialog stays open and no message is shown.
                    if (amountEditText.getText().length() > 0) {
                        // Parsed by NumberParser rather than Double.parseDouble.
                        double amount = NumberParser.parseDouble(amountEditText.getText().toString());
                        if (amount > 0) {

                            intent.putExtra("CardType", item.cardType);
                            intent.putExtra("Itemref", item.itemRef);
                            intent.putExtra("Variantref", item.variantRef);
                            intent.putExtra("Usref", item.usRef);
                            intent.putExtra("Uomref", item.uomRef);
                            intent.putExtra("Convfact1", item.convFact1);
                            intent.putExtra("Convfact2", item.convFact2);
                            intent.putExtra("Amount", amount);

                            setResult(ResultCodes2.SUCCESS, intent);
                            finish();
                        }
                    } else {
                        Toast.makeText(activity, getString(R.string.message_11), Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                Toast.makeText(activity, getString(R.string.message_25), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_selection_dialog);

        activity = this;

        // Must come before updateAmountVisibility, which reads enterAmount. findViews must also
        // come before it and before setListeners, because both use the views.
        readIntentExtras();

        findViews();

        updateAmountVisibility();

        setListeners();

        setTitle(getString(R.string.select_item));

        // Must be assigned before hideKeyboard on the last line, which calls it directly. The
        // listeners only use it later, when they are triggered.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        progressDialog = ProgressDialog.show(activity, getString(R.string.loading), getString(R.string.please_wait), true, false);
        search(null, null);
        hideKeyboard();
    }

    /**
     * Takes the barcode and the search text, in that order, and either may be null. The page
     * number and page size come from fields and settings rather than from the parameters.
     */
    private class ItemSearchTask extends AsyncTask<Object, Void, Setting> {
        @Override
        protected Setting doInBackground(Object... params) {
            String barcode = (String) params[0];
            String text = (String) params[1];
            Setting result = new Setting();
            try {

                // The response Setting carries a success flag, a message and data. When the call
                // throws, the blank Setting is returned with the exception text as its message,
                // and onPostExecute shows that message when success is false.
                result = ApiClient.postWithParams(String.format("order/itempagedlist"),
                        new NameValuePair[]{new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValuePair("barcode", barcode),
                        new NameValuePair("searchText", text),
                        new NameValuePair("pageNumber", Integer.toString(pageNumber)),
                        new NameValuePair("pageSize", Integer.toString(AppSettings.pageSize))}
                );

            } catch (Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(Setting result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Rebuilds the whole list from the response, so rows from the previous page are
            // discarded.
            if (result.success) {


                ArrayList<Item> items = new ArrayList<Item>();
                JSONArray tArray = null;
                // If data is null the list is shown empty, and totalCount keeps the value of the
                // previous search.
                if (result.data != null) {
                    tArray = (JSONArray) result.data;
                    try {
                        // first element is the total record count, second the rows of the page
                        totalCount = tArray.getInt(0);
                        JSONArray dataArray = tArray.getJSONArray(1);

                        for (int i = 0; i < dataArray.length(); i++) {
                            Item item = new Item();
                            JSONObject pObj = dataArray.getJSONObject(i);

                            // Rows without ITEMREF are skipped entirely, so list positions count
                            // only the parsed rows. Each other field is set only when present and
                            // not null, and otherwise keeps the value a new Item starts with.
                            if (!pObj.isNull("ITEMREF")) {
                                item.itemRef = pObj.getInt("ITEMREF");
                                // VARIANTREF is left unset when it is missing or null.
                                if (!pObj.isNull("VARIANTREF")) {
                                    item.variantRef = pObj.getInt("VARIANTREF");
                                }

                                if (!pObj.isNull("CARDTYPE")) {
                                    item.cardType = pObj.getInt("CARDTYPE");
                                }

                                if (!pObj.isNull("TRACKTYPE")) {
                                    // TRACKTYPE is read as an int and narrowed to short.
                                    item.trackType =( short)pObj.getInt("TRACKTYPE");
                                }

                                if (!pObj.isNull("USREF")) {
                                    item.usRef = pObj.getInt("USREF");
                                }

                                if (!pObj.isNull("UOMREF")) {
                                    item.uomRef = pObj.getInt("UOMREF");
                                }

                                if (!pObj.isNull("ITEMCODE")) {
                                    item.itemCode = pObj.getString("ITEMCODE");
                                }

                                if (!pObj.isNull("ITEMNAME")) {
                                    item.itemName = pObj.getString("ITEMNAME");
                                }

                                if (!pObj.isNull("UNITCODE")) {
                                    item.unitCode = pObj.getString("UNITCODE");
                                }

                                if (!pObj.isNull("STLAMOUNT")) {
                                    item.amount = pObj.getDouble("STLAMOUNT");
                                }

                                if (!pObj.isNull("CONVFACT1")) {
                                    item.convFact1 = pObj.getDouble("CONVFACT1");
                                }

                                if (!pObj.isNull("CONVFACT2")) {
                                    item.convFact2 = pObj.getDouble("CONVFACT2");
                                }

                                if (!pObj.isNull("TRANSFERASLOT")) {
                                    item.transferAsLot = pObj.getBoolean("TRANSFERASLOT");
                                }

                                if (!pObj.isNull("DEFAULTUSREF")) {
                                    item.defaultUsRef = pObj.getInt("DEFAULTUSREF");
                                }

                                if (!pObj.isNull("DEFAULTUOMREF")) {
                                    item.defaultUomRef = pObj.getInt("DEFAULTUOMREF");
                                }

                                items.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Preselects the first row so that OK works without a tap. An empty page gives -1.
                selectedPosition = items.size() > 0 ? 0 : -1;

                ItemAdapter adapter = new ItemAdapter(activity, R.layout.adapter_item,
                        items);
                itemListView.setAdapter(adapter);

                refreshLayout.setRefreshing(false);

                // Shows the total and the record range of the page. With pageSize 20 on page 3,
                // the range is 41 to 60, or up to the total when fewer records remain.
                pageTextView.setText(String.format(getString(R.string.page_record_info), totalCount, Math.min(((pageNumber - 1) * AppSettings.pageSize) + 1, totalCount), Math.min(pageNumber * AppSettings.pageSize, totalCount)));

            } else {
                // On failure the current list and page label are left as they were. A warning
                // dialog appears only when there is a message to show.
                refreshLayout.setRefreshing(false);
                if (result.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning, result.message);
                }
            }
        }
    }

}
