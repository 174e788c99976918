/*
 * Records a stop for one production order, whose reference comes from the pprodordficheref extra.
 * onCreate wires the views, fills the date and time fields with the current moment, shows a
 * blocking progress dialog and starts LoadCausesTask, which fills the cause spinner from
 * plannedproductionorder/stopcausefill behind an empty placeholder row. Choosing a cause updates
 * selectedCauseIndex. OK calls submit, which goes on only when a real cause is chosen and both
 * date and time hold text. SaveTransactionTask then posts the cause, the combined date-time text,
 * the explanation and the terminal to plannedproductionorder/stoptransinsert, and a zero result
 * closes the activity with ResultCodes.SUCCESS.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.SelectionAdapter;
import app.orders.enums.ResultCodes;
import app.orders.model.ConfigEntry;
import app.orders.model.TextEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class StopTransactionActivity extends AppCompatActivity
{
    private Activity activity;
    private ProgressDialog loadingDialog;
    /**
     * Reference of the order being stopped, read once in readIntentExtras and sent as
     * pprodordficheref; it is 0 when the extra is missing.
     */
    private int prodOrderFicheRef;
    /**
     * Produces the dd.MM.yyyy text that SaveTransactionTask joins with the time text to build
     * stopDate.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Both picker listeners are assigned at the end of setListeners. The click handlers read the
     * fields only when clicked, so the values are in place by then.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private Button cancelButton;
    /**
     * Spinner position of the chosen cause. Position 0 is always the empty placeholder row, which
     * submit treats as no choice.
     */
    private int selectedCauseIndex = 0;
    private Spinner causesSpinner;
    private EditText dateEditText, timeEditText, explanationEditText;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_transaction);
        activity = this;
        // Must run before any task starts, because SaveTransactionTask sends prodOrderFicheRef.
        readIntentExtras();
        // Views must be found before setListeners and initDateTimeFields, which dereference them.
        findViews();
        setListeners();
        // Formats must exist before initDateTimeFields, which uses them to fill the fields.
        initDateTimeFormats();
        initDateTimeFields();
        setTitle(getString(R.string.stop_transaction));
        // Indeterminate and not cancelable; LoadCausesTask.onPostExecute dismisses it whether or
        // not the request succeeds.
        loadingDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
        new LoadCausesTask().execute();
    }

    private class LoadCausesTask extends AsyncTask<Integer, Void, ConfigEntry>
    {
        @Override
        protected ConfigEntry doInBackground(Integer... params)
        {
            // If the request throws, this freshly built entry is returned unchanged, so
            // onPostExecute never receives null.
            ConfigEntry resultEntry = new ConfigEntry();
            NameValue[] queryParams;
            try
            {
                queryParams = new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef))
                };
                resultEntry = ApiClient.postForm("plannedproductionorder/stopcausefill", queryParams);
            }
           catch (Exception ex)
           {
               ex.printStackTrace();
               resultEntry.message = ex.toString();
           }
           return resultEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry resultEntry)
        {
            if (loadingDialog != null)
            {
                loadingDialog.dismiss();
            }
            // On failure the spinner keeps no adapter. A message appears only if the entry carries
            // error text; otherwise nothing is shown.
            if (resultEntry.success)
            {
                // Resets to the placeholder so that a fresh list never starts with a real cause
                // selected.
                selectedCauseIndex = 0;
                ArrayList<TextEntry> words = new ArrayList<>();
                TextEntry wordEntry;
                // Empty first entry means no cause selected
                wordEntry = new TextEntry();
                wordEntry.logicalRef = 0;
                wordEntry.code = "";
                wordEntry.name = "";
                words.add(wordEntry);
                JSONArray dataList = (JSONArray)resultEntry.data;
                if (dataList != null)
                {
                    JSONObject item;
                    try
                    {
                        // A malformed item jumps to the catch below and ends the loop. Entries
                        // read before it stay in the list and are still shown.
                        for (int i = 0; i < dataList.length(); i++)
                        {
                            wordEntry = new TextEntry();
                            item = dataList.getJSONObject(i);
                            // This reference is what submit later sends as causeref for the chosen
                            // row.
                            wordEntry.logicalRef = item.getInt("LOGICALREF");
                            wordEntry.code = item.getString("CODE");
                            wordEntry.name = item.getString("NAME");

                            words.add(wordEntry);
                        }
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                SelectionAdapter adapter = new SelectionAdapter(activity, R.layout.adapter_selection_comboboxitem, words);
                causesSpinner.setAdapter(adapter);
                // Selects the placeholder, so the user must pick a cause before submit will do
                // anything.
                causesSpinner.setSelection(selectedCauseIndex);
            }
            else
            {
                if (resultEntry.message != null)
                {
                    DialogHelper.showMessage(activity, R.string.stopCause, resultEntry.message);
                }
            }
        }
    }

    private void setListeners()
    {
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        causesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions match the words list, so index 0 is the placeholder and 1 onward are
                // server rows in their original order.
                selectedCauseIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                    selectedCauseIndex = 0;
            }
        });
        dateEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens on today's date, not on the text already in the field.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(activity, dateSetListener, year, month, day);
                dpd.show();
            }
        });
        timeEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                int second = c.get(Calendar.SECOND);
                int millisecond = c.get(Calendar.MILLISECOND);

                // Launch Time Picker Dialog
                TimePickerDialog dpd = new TimePickerDialog(activity, timeSetListener, hour, minute, true);
                dpd.show();
            }
        });

        // Date listener
        dateSetListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth)
            {
                // DatePicker months are 0-based, hence the +1. The %3$d index puts the year last,
                // so day 5 with monthOfYear 0 gives "05.01." followed by the year, matching the
                // dd.MM.yyyy format.
                dateEditText.setText(String.format("%02d.%02d.%3$d", dayOfMonth, monthOfYear + 1, year));
            }
        };
        // Time listener
        timeSetListener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute)
            {
                // Uses a 24-hour, zero-padded form like the HH:mm format, so hour 9 and minute 5
                // give "09:05".
                timeEditText.setText(String.format("%02d:%02d", hour, minute));
            }
        };
    }

     private void findViews()
    {
        dateEditText = (EditText) findViewById(R.id.stopDateEditText);
        timeEditText = (EditText) findViewById(R.id.stopTimeEditText);
        causesSpinner = (Spinner) findViewById(R.id.stopCausesSpinner);
        explanationEditText = (EditText) findViewById(R.id.explanationEditText);
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
    }

    private void readIntentExtras()
    {
        Intent intent = getIntent();
        prodOrderFicheRef = intent.getIntExtra("pprodordficheref",0);
    }

    private void initDateTimeFormats()
    {
        String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        SimpleDateFormat dtf = new SimpleDateFormat(dateTimeFormat);
        dateFormat =  new  SimpleDateFormat("dd.MM.yyyy");
        timeFormat =  new  SimpleDateFormat("HH:mm");
    }

    private void initDateTimeFields()
    {
        // TYPE_NULL keeps the soft keyboard from opening, so the text changes only from code.
        dateEditText.setInputType(InputType.TYPE_NULL);
        timeEditText.setInputType(InputType.TYPE_NULL);
        // One Date instance feeds both fields, so the date and time shown describe the same
        // moment.
        Date now = new Date();
        dateEditText.setText(dateFormat.format(now));
        timeEditText.setText(timeFormat.format(now));
        dateEditText.setEnabled(false);
        timeEditText.setEnabled(false);
    }

    private void submit()
    {
        // The checks are nested and silent: a placeholder cause or an empty date or time simply
        // returns without feedback.
        if (selectedCauseIndex > 0)
        {
            if (dateEditText.getText().length() > 0)
            {
                if (timeEditText.getText().length() > 0)
                {
                    // Returns the TextEntry that LoadCausesTask put at this position.
                    TextEntry textEntry = (TextEntry) causesSpinner.getItemAtPosition(selectedCauseIndex);
                    if (textEntry != null)
                    {
                        // The cause reference is boxed as an Integer and unboxed again in
                        // SaveTransactionTask.doInBackground.
                        new SaveTransactionTask().execute(Integer.valueOf(textEntry.logicalRef));
                    }
                }
            }
        }
    }

    private class SaveTransactionTask extends AsyncTask<Object, Void, ConfigEntry>
    {
        @Override
        protected ConfigEntry doInBackground(Object... params)
        {
            // Stays 0 when execute is called without arguments.
            int causeRef = 0;
            String stopDate;
            ConfigEntry resultEntry = new ConfigEntry();
            NameValue[] queryParams;
            if (params.length != 0)
            {
                causeRef = (int)params[0];
            }
            // Joins the two texts with one space, so the server receives the dd.MM.yyyy and HH:mm
            // texts as they appear on screen, for example "05.01.… 09:05".
            stopDate = dateEditText.getText().toString() + " " + timeEditText.getText().toString();
            try
            {
                queryParams = new NameValue[]{
                        new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                        new NameValue("pprodordficheref", Integer.toString(prodOrderFicheRef)),
                        new NameValue("causeref", Integer.toString(causeRef)),
                        new NameValue("stopDate", stopDate),
                        new NameValue("explanation", explanationEditText.getText().toString()),
                        new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                };
                // As in LoadCausesTask, a thrown exception leaves the empty entry created above as
                // the result.
                resultEntry = ApiClient.postForm("plannedproductionorder/stoptransinsert", queryParams);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                resultEntry.message = ex.toString();
            }
            return resultEntry;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(ConfigEntry resultEntry)
        {
            if (resultEntry.success)
            {
                if (resultEntry.data != null)
                {
                    // The server returns a numeric code in data; 0 means the stop was stored, and
                    // any other value is an error number.
                    int errorNo = Integer.parseInt(resultEntry.data.toString());
                    if (errorNo == 0)
                    {
                        // Returns the launching intent as the result data, so the caller gets its
                        // own extras back with the success code.
                        setResult(ResultCodes.SUCCESS, getIntent());
                        finish();
                    }
                    else
                    {
                        // DialogHelper turns the error number into a message. The activity stays
                        // open so the user can retry.
                        DialogHelper.showResultDialog(activity, errorNo);
                    }
                }
            }
            else if (resultEntry.message != null)
            {
                // A failed request with no error text is ignored without any message.
                DialogHelper.showMessage(activity, R.string.warning, resultEntry.message);
            }
        }
    }
}
