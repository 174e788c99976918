/*
 * Android screen that loads one resource-usage record for the production-order fiche reference
 * passed in the intent, shows its item, planned amount, occupied amount and start/end times, and
 * lets the user change the amount and times and post them back. onCreate binds the views, wires
 * the listeners, reads four flags from ParameterCache and builds the formatters, then shows a
 * blocking progress dialog and starts LoadResourceUsageTask. That task sets occupationRef, and
 * occupationRef together with the flags decides whether the date and time fields open pickers. The
 * OK button runs submit, which checks the fields and starts SaveResourceUsageTask; that task
 * closes the screen when the server answers 0.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Setting;
import app.constants.ResultCodes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;

public class ResourceUsageActivity extends AppCompatActivity {

    /**
     * These four flags are set only in loadPermissions, each true when its cached parameter equals
     * 1. Because they are protected, a subclass can set them differently by overriding
     * loadPermissions.
     */
    protected boolean startDateEnabled;
    protected boolean endDateEnabled;
    protected boolean editableWhenNoOccupation;
    protected boolean amountRequired;

    /**
     * Holds this so the anonymous listeners and AsyncTask inner classes can pass the activity as a
     * Context, since this inside them refers to the inner object.
     */
    private Activity activity;

    private TextView itemCodeTextView;
    private TextView itemNameTextView;
    private TextView plnAmountTextView;
    private TextView occAmountTextView;

    private EditText amountEditText;
    private EditText startDateEditText;
    private EditText startTimeEditText;
    private EditText endDateEditText;
    private EditText endTimeEditText;

    private Button okButton;
    private Button cancelButton;

    private ProgressDialog progressDialog;

    private DatePickerDialog.OnDateSetListener startDateSetListener;
    private TimePickerDialog.OnTimeSetListener startTimeSetListener;
    private DatePickerDialog.OnDateSetListener endDateSetListener;
    private TimePickerDialog.OnTimeSetListener endTimeSetListener;

    /**
     * Read from the "pprodordficheref" intent extra, defaulting to 0, and sent with both the load
     * and the save request.
     */
    private int prodOrderFicheRef;
    /**
     * Filled from PPOCCUPATIONREF in the load response, with JSON null mapped to 0; zero versus
     * positive decides which flag gates the pickers, and the value is posted back as
     * ppoccupationref.
     */
    private int occupationRef;
    /**
     * These four hold the formatted values written during loading; submit and the save task read
     * the edit texts instead, so later picker changes are not mirrored here.
     */
    private String startDate;
    private String startTime;
    private String endDate;
    private String endTime;
    /**
     * After loading, these hold the raw BEGDATE/ENDDATE strings; SaveResourceUsageTask then
     * overwrites them with the "dd.MM.yyyy HH:mm" text it posts.
     */
    private String begDateTime;
    private String endDateTime;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat isoDateFormat;

    /**
     * Must run before setUpListeners and disableKeyboardInput, which call methods on these fields
     * and would throw NullPointerException on unset views.
     */
    private void bindViews() {
        itemCodeTextView = findViewById(R.id.itemCodeTextView);
        itemNameTextView = findViewById(R.id.itemNameTextView);

        plnAmountTextView = findViewById(R.id.plnAmountTextView);
        TextView plnUnitCodeTextView = findViewById(R.id.plnUnitCodeTextView);

        occAmountTextView = findViewById(R.id.occAmountTextView);
        TextView occUnitCodeTextView = findViewById(R.id.occUnitCodeTextView);

        amountEditText = findViewById(R.id.amountEditText);
        TextView unitCodeTextView = findViewById(R.id.unitCodeTextView);

        startDateEditText = findViewById(R.id.startDateEditText);
        startTimeEditText = findViewById(R.id.startTimeEditText);
        endDateEditText = findViewById(R.id.endDateEditText);
        endTimeEditText = findViewById(R.id.endTimeEditText);

        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);
    }

    private void readIntentExtras() {
        prodOrderFicheRef = getIntent().getIntExtra("pprodordficheref", 0);
    }

    /**
     * The four OnDateSet/OnTimeSet listeners are assigned at the end, after the click listeners
     * that use them; this works because the click handlers read those fields only when tapped.
     */
    private void setUpListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        startDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A picker opens either when an occupation exists and start editing is allowed, or
                // when there is no occupation and editing without one is allowed; for example
                // occupationRef 5 with startDateEnabled false does nothing even if
                // editableWhenNoOccupation is true, and a negative occupationRef passes neither
                // clause.
                if ((startDateEnabled && occupationRef > 0) ||
                        (occupationRef == 0 && editableWhenNoOccupation)) {
                    // The dialog opens on today's date, not on the date already shown in the
                    // field.
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dpd = new DatePickerDialog(activity,
                            startDateSetListener, year, month, day);
                    // Caps the start date at the end field's date, parsed with dateFormat as
                    // midnight local time; unparsable text is logged and leaves the picker without
                    // a maximum.
                    Date endDate = null;
                    if (endDateEditText != null && endDateEditText.getText().length() > 0) {
                        try {
                            endDate = dateFormat.parse(endDateEditText.getText().toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    if (endDate != null) {
                        dpd.getDatePicker().setMaxDate(endDate.getTime());
                    }
                    dpd.show();
                }
            }
        });

        startTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((startDateEnabled && occupationRef > 0) ||
                        (occupationRef == 0 && editableWhenNoOccupation)) {
                    Calendar cal = Calendar.getInstance();
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    int second = cal.get(Calendar.SECOND);
                    int millis = cal.get(Calendar.MILLISECOND);
                    // Opens in 24-hour mode at the current hour and minute, with no bound against
                    // the end time; submit checks the order of the combined date-times.
                    TimePickerDialog tpd = new TimePickerDialog(activity,
                            startTimeSetListener, hour, minute, true);
                    tpd.show();
                }
            }
        });

        endDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((endDateEnabled && occupationRef > 0) ||
                        (occupationRef == 0 && editableWhenNoOccupation)) {
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    // Mirror of the start date picker: the parsed start date becomes the minimum
                    // selectable end date.
                    DatePickerDialog dpd = new DatePickerDialog(activity,
                            endDateSetListener, year, month, day);
                    Date startDate = null;
                    if (startDateEditText != null && startDateEditText.getText().length() > 0) {
                        try {
                            startDate = dateFormat.parse(startDateEditText.getText().toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    if (startDate != null) {
                        dpd.getDatePicker().setMinDate(startDate.getTime());
                    }
                    dpd.show();
                }
            }
        });

        endTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((endDateEnabled && occupationRef > 0) ||
                        (occupationRef == 0 && editableWhenNoOccupation)) {
                    Calendar cal = Calendar.getInstance();
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    int second = cal.get(Calendar.SECOND);
                    int millis = cal.get(Calendar.MILLISECOND);
                    TimePickerDialog tpd = new TimePickerDialog(activity,
                            endTimeSetListener, hour, minute, true);
                    tpd.show();
                }
            }
        });

        startDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1; day 5 and monthOfYear 0 give
                // "05.01." followed by the year, the dd.MM.yyyy shape that dateFormat and the
                // submit parser expect.
                String date = String.format("%02d.%02d.%3$d",
                        dayOfMonth, monthOfYear + 1, year);
                startDateEditText.setText(date);
            }
        };

        startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Zero-pads both parts, so 9 and 5 become "09:05", matching timeFormat "HH:mm".
                String time = String.format("%02d:%02d",
                        hourOfDay, minute);
                startTimeEditText.setText(time);
            }
        };

        endDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String date = String.format("%02d.%02d.%3$d",
                        dayOfMonth, monthOfYear + 1, year);
                endDateEditText.setText(date);
            }
        };

        endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String time = String.format("%02d:%02d", hourOfDay, minute);
                endTimeEditText.setText(time);
            }
        };
    }

    private void initFormatters() {
        // These formats use the default locale and time zone. isoDateFormat needs the exact shape
        // with three fraction digits and no zone; other shapes throw ParseException, which
        // onPostExecute catches, and the fields that come later stay unset.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        timeFormat = new SimpleDateFormat("HH:mm");
    }

    private void disableKeyboardInput() {
        // TYPE_NULL keeps the soft keyboard from opening, so these fields change only through the
        // picker listeners.
        startDateEditText.setInputType(InputType.TYPE_NULL);
        startTimeEditText.setInputType(InputType.TYPE_NULL);
        endDateEditText.setInputType(InputType.TYPE_NULL);
        endTimeEditText.setInputType(InputType.TYPE_NULL);
    }

    private void submit() {
        // If any of the four date/time fields is empty, submit returns without any message.
        if (startDateEditText.getText().length() > 0 &&
                startTimeEditText.getText().length() > 0 &&
                endDateEditText.getText().length() > 0 &&
                endTimeEditText.getText().length() > 0) {

            if (amountRequired && amountEditText.getText().length() == 0) {
                Toast.makeText(activity, getString(R.string.message_11),
                        Toast.LENGTH_SHORT).show();
            } else {
                // When the field is empty and no amount is required, 0 is sent.
                double amount = 0;

                if (amountEditText.getText().length() > 0) {
                    String amountStr = amountEditText.getText().toString();
                    amount = parseAmount(amountStr);
                }

                try {
                    // The pattern matches the text the picker listeners write, so joining date and
                    // time with a space parses back; for example "05.01.<year>" plus "09:05".
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    Date begDate = formatter.parse(startDateEditText.getText().toString() + " " +
                            startTimeEditText.getText().toString());
                    Date endDate = formatter.parse(endDateEditText.getText().toString() + " " +
                            endTimeEditText.getText().toString());
                    // The end must be strictly after the start, so equal start and end times show
                    // message_23 instead of saving.
                    if (endDate.after(begDate)) {
                        // Only non-negative amounts start the save; a negative amount, or the NaN
                        // that parseAmount returns for unreadable text (NaN >= 0 is false), is
                        // dropped without a message.
                        if (amount != Double.NaN && amount >= 0) {
                            // The amount is boxed as a Double, which SaveResourceUsageTask unboxes
                            // from args[0].
                            new SaveResourceUsageTask().execute(amount);
                        }
                    } else {
                        Toast.makeText(activity, getString(R.string.message_23),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * A comma decimal separator is turned into a dot, so "12,5" parses as 12.5; any parse failure
     * returns NaN instead of throwing.
     */
    private double parseAmount(String amountStr) {
        try {
            return Double.valueOf(amountStr.replace(',', '.'));
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * onCreate calls this before the load task starts, so editableWhenNoOccupation is already set
     * when that task's onPostExecute reads it.
     */
    protected void loadPermissions() {
        startDateEnabled = ParameterCache.getParameter(ResultCodes.EDIT_START_DATE) == 1;
        endDateEnabled = ParameterCache.getParameter(ResultCodes.EDIT_END_DATE) == 1;
        editableWhenNoOccupation = ParameterCache.getParameter(ResultCodes.EDIT_WITHOUT_OCCUPATION) == 1;
        amountRequired = ParameterCache.getParameter(ResultCodes.AMOUNT_REQUIRED) == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_usage);

        // Set first, because the listeners, the progress dialog and both tasks use activity as
        // their Context.
        activity = this;
        readIntentExtras();
        bindViews();
        setUpListeners();
        disableKeyboardInput();
        loadPermissions();
        initFormatters();
        setTitle(getString(R.string.resource_usage));

        // The progress dialog is indeterminate and cannot be cancelled; only
        // LoadResourceUsageTask.onPostExecute dismisses it, so the screen stays blocked until the
        // load returns.
        progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading),
                activity.getResources().getString(R.string.please_wait), true, false);
        new LoadResourceUsageTask().execute();
    }

    //#region - Tasks
    private class LoadResourceUsageTask extends AsyncTask< Integer, Void, Setting> {

        /**
         * Runs off the UI thread and posts lgsetref and pprodordficheref. On any exception it
         * returns a Setting whose message holds the exception text, which onPostExecute shows when
         * success is not set.
         */
        @Override
        protected Setting doInBackground(Integer... params) {
            Setting setting = new Setting();
            try {
                setting = ApiClient.postWithParams("plannedproductionorder/resourceusageinfo",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref",
                                        Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("pprodordficheref",
                                        Integer.toString(prodOrderFicheRef))});
            }
            catch (Exception ex) {
                ex.printStackTrace();
                setting.message = ex.toString();
            }
            return setting;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting setting) {
            // Dismissed before the result is checked, so the dialog closes on failure as well as
            // on success.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (setting.success) {
                if (setting.data != null) {
                    // data is cast to a JSONObject. Each field is read behind an isNull check, so
                    // JSON null becomes 0, null or an empty string rather than throwing.
                    JSONObject result = (JSONObject) setting.data;

                    try {
                        occupationRef = result.isNull("PPOCCUPATIONREF") ? 0 : result.getInt("PPOCCUPATIONREF");
                        // With no occupation and no permission to edit without one, the screen
                        // becomes read-only except for Cancel; the picker gates also stay closed
                        // in this case.
                        if (occupationRef == 0 && !editableWhenNoOccupation) {
                            amountEditText.setEnabled(false);
                            startDateEditText.setEnabled(false);
                            startTimeEditText.setEnabled(false);
                            endDateEditText.setEnabled(false);
                            endTimeEditText.setEnabled(false);
                            okButton.setEnabled(false);
                        }
                        String itemCode = result.isNull("ITEMCODE") ? null :
                                result.getString("ITEMCODE");
                        String itemName = result.isNull("ITEMNAME") ? null :
                                result.getString("ITEMNAME");
                        String plnAmount = result.isNull("PLNAMOUNT") ? null :
                                result.getString("PLNAMOUNT");
                        String occAmount = result.isNull("OCCAMOUNT") ? null :
                                result.getString("OCCAMOUNT");
                        String amount = result.isNull("AMOUNT") ? null :
                                result.getString("AMOUNT");

                        // setText with a null string shows an empty field.
                        itemCodeTextView.setText(itemCode);
                        itemNameTextView.setText(itemName);
                        plnAmountTextView.setText(plnAmount);
                        occAmountTextView.setText(occAmount);
                        amountEditText.setText(amount);

                        begDateTime = result.isNull("BEGDATE") ? "" :
                                result.getString("BEGDATE");
                        endDateTime = result.isNull("ENDDATE") ? "" :
                                result.getString("ENDDATE");

                        // The start fields come from the server when BEGDATE is present, otherwise
                        // from the current time only when editing without occupation is allowed;
                        // if neither applies they stay empty, and submit does nothing until they
                        // are picked.
                        if (begDateTime != null && !begDateTime.isEmpty()) {
                            Date date = isoDateFormat.parse(begDateTime);
                            startDate = dateFormat.format(date);
                            startTime = timeFormat.format(date);
                            startDateEditText.setText(startDate);
                            startTimeEditText.setText(startTime);
                        }
                        else if (occupationRef == 0 && editableWhenNoOccupation) {
                            Date currentDate = new Date();
                            startDate = dateFormat.format(currentDate);
                            startTime = timeFormat.format(currentDate);
                            startDateEditText.setText(startDate);
                            startTimeEditText.setText(startTime);
                        }

                        // The end fields are always filled, either from ENDDATE or from the
                        // current time.
                        if (endDateTime != null && !endDateTime.isEmpty()) {
                            Date date = isoDateFormat.parse(endDateTime);
                            endDate = dateFormat.format(date);
                            endTime = timeFormat.format(date);
                            endDateEditText.setText(endDate);
                            endTimeEditText.setText(endTime);
                        }
                        else {
                            Date currentDate = new Date();
                            endDate = dateFormat.format(currentDate);
                            endTime = timeFormat.format(currentDate);
                            endDateEditText.setText(endDate);
                            endTimeEditText.setText(endTime);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // setting.message carries the warning text when the call fails. Without it
                // the failure is silent.
                if (setting.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning,
                            setting.message);
                }
            }
        }
    }

    /**
     * Posts the edited values as six named parameters. No progress dialog is shown, and the screen
     * closes only on a zero result.
     */
    private class SaveResourceUsageTask extends AsyncTask<Object, Void, Setting> {

        @Override
        protected Setting doInBackground(Object... args) {
            // The cast unboxes a Double, so args[0] must be one, as submit passes it.
            double amount = (double) args[0];
            Setting setting = new Setting();
            // The dates are sent as the "dd.MM.yyyy HH:mm" text shown in the fields, not in the
            // ISO shape the load returned.
            begDateTime = startDateEditText.getText().toString() + " " +
                    startTimeEditText.getText().toString();
            endDateTime = endDateEditText.getText().toString() + " " +
                    endTimeEditText.getText().toString();
            try {
                setting = ApiClient.postWithParams("plannedproductionorder/resourceusagecommit",
                        new NameValuePair[]{
                                new NameValuePair("lgsetref",
                                        Integer.toString(AppSettings.lgSetRef)),
                                new NameValuePair("pprodordficheref",
                                        Integer.toString(prodOrderFicheRef)),
                                new NameValuePair("ppoccupationref",
                                        Integer.toString(occupationRef)),
                                new NameValuePair("amount",
                                        Double.toString(amount)),
                                new NameValuePair("begdate",
                                        begDateTime),
                                new NameValuePair("enddate",
                                        endDateTime)});
            }
            catch (Exception ex) {
                ex.printStackTrace();
                setting.message = ex.toString();
            }
            return setting;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(Setting setting) {
            // When the call succeeds but data is null, nothing happens and the screen stays open.
            if (setting.success) {
                if (setting.data != null) {
                    // 0 means the usage was saved; any other code is shown to the user
                    int result = Integer.parseInt(setting.data.toString());
                    if (result == 0) {
                        finish();
                    }
                    else {
                        // Any non-zero code is passed to DialogHelper.showResultDialog and the
                        // screen stays open, so the user can change the values and submit again.
                        DialogHelper.showResultDialog(activity, result);
                    }
                }
            }
            else {
                // Same failure handling as the load task: the exception or server message is shown
                // under the warning title.
                if (setting.message != null) {
                    DialogHelper.showMessage(activity, R.string.warning,
                            setting.message);
                }
            }
        }
    }
    //#endregion - Tasks
}
