/*
 * Collects ERP transfer extension field values for a stock fiche. The screen first loads a field
 * design from the server and builds input rows with FormBuilder, finishing at once if the design
 * is empty. On OK, it walks the built view tree and turns each found value into a Measure in the
 * static pendingValues list. Each Measure is then posted one by one, with id as the field
 * reference, unit as the value, minimum as the fiche reference and maximum as a line reference or
 * null. FieldType 0 stores values per fiche and 1 stores them per line.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Invoice;
import app.model.Measure;
import app.model.Setting;

import java.util.ArrayList;
import java.util.Locale;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class ErpTransferExtensionDialogActivity extends AppCompatActivity {
	/**
	 * Static and rebuilt on each save, then read by the background save task, so it is shared by
	 * every instance of this activity.
	 */
	private static ArrayList<Measure> pendingValues;
	
	private Activity activity;
	private ProgressDialog progressDialog;
	
	private int ficheRef;
	private ArrayList<Integer> lineRefs;
	private int terminalModuleRef;
	private int fieldType;
	private String ficheNo;
	
	private ArrayList<Invoice> adapterItems;
	
	private LinearLayout parentLinearLayout;
	private Button okButton;
	private Button cancelButton;
	
	/**
	 * Recurses through nested groups. A TextView is used only when its direct parent's tag names
	 * the field. Under a parent tagged "EditText|12", only a child tagged "12" counts, giving key
	 * 12 and its text as the value. Under "Spinner|12", the child's tag is the value. Any group
	 * that directly holds a TextView needs a tag, because the tag is read with toString().
	 */
	private void collectValues(ViewGroup parentGroup) {
		final int len = parentGroup.getChildCount();
		for (int i = 0; i < len; i++) {
			View childView = parentGroup.getChildAt(i);
			if (childView instanceof ViewGroup) {
				collectValues((ViewGroup)childView);
			} else if (childView instanceof TextView) {
				String value = null;
				Integer key = null;
				Object fieldTag = childView.getTag();
				Object layoutTag = parentGroup.getTag();
				if (layoutTag.toString().contains("EditText")) {
					String keyText = layoutTag.toString().replace("EditText|", "");
					if (fieldTag.equals(keyText)) {
						value = ((TextView)childView).getText().toString();
						key = Integer.valueOf(keyText);
					} else {
						continue;
					}
				} else if (layoutTag.toString().contains("Spinner")) {
					value = ((TextView)childView).getTag().toString();
					key = Integer.valueOf(layoutTag.toString().replace("Spinner|", ""));
				} else {
					continue;
				}
				// Add pending value
				addPendingValue(key, value);
			}
		}
	}
	
	/**
	 * FieldType 0 adds one fiche-level Measure with a null line reference. FieldType 1 adds one
	 * per line reference, so three lines give three Measures with the same key and value. Any
	 * other type adds nothing. FieldType 1 needs the Stlinerefs extra.
	 */
	private void addPendingValue(Integer key, String value) {
		if (fieldType == 0) {
			// Create measure
			Measure measure = new Measure();
			measure.id = key;
			measure.unit = value;
			measure.minimum = ficheRef;
			measure.maximum = null;
			// Add measure to the list
			pendingValues.add(measure);			
		} else if (fieldType == 1) {
			for (Integer lineRef : lineRefs) {
				// Create measure
				Measure measure = new Measure();
				measure.id = key;
				measure.unit = value;
				measure.minimum = ficheRef;
				measure.maximum = lineRef;
				// Add measure to the list
				pendingValues.add(measure);						
			}
		}		
	}
	
	private void showFieldDialog(ArrayList<Invoice> adapterItems) {
		FormBuilder.buildRows(activity, parentLinearLayout, adapterItems);		
	}	
	
	private void setButtonListeners() {
		// OK Button click listener
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveValues();
			}
		});
		
		// Cancel Button click listener
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void bindViews() {
		parentLinearLayout = (LinearLayout)findViewById(R.id.parentLinearLayout);
		okButton = (Button)findViewById(R.id.okButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
	}
	
	private void loadFieldDesign() {
		new LoadFieldDesignTask().execute();
	}
	
	/**
	 * Requests the design for the terminal module and field type, in the device language. If the
	 * request throws, an empty Setting is passed to DesignLoader.parseColumns.
	 */
	private class LoadFieldDesignTask extends AsyncTask<Integer, Void, Setting> {
		@Override
		protected Setting doInBackground(Integer... params) {
			Setting result = new Setting();
			String localeLanguage = Locale.getDefault().getLanguage();
			try {
				result = ApiClient.postWithParams("order/erptransferextensionfieldadapterdesigndetail", new NameValuePair[] {
						// Field parameters
						new NameValuePair("terminalModuleref", Integer.toString(terminalModuleRef)), 
						new NameValuePair("fieldType", Integer.toString(fieldType)),
						// Language parameter
						new NameValuePair("language", localeLanguage)
					});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(Setting result) {
			// Parse columns
			adapterItems = DesignLoader.parseColumns(activity, result);			
			// With no columns there is nothing to enter, so the dialog closes.
			if (adapterItems.size() > 0) {
				// Show field dialog
				showFieldDialog(adapterItems);
			} else {
				finish();
			}
		}		
	}

	private void readIntentExtras() {
		// Get data from intent
		Intent dataIntent = getIntent();
		ficheRef = dataIntent.getIntExtra("Stficheref", 0);		
		lineRefs = dataIntent.getIntegerArrayListExtra("Stlinerefs");
		terminalModuleRef = dataIntent.getIntExtra("TerminalModuleref", 0);
		fieldType = dataIntent.getIntExtra("FieldType", 0);
		ficheNo = dataIntent.getStringExtra("Ficheno");
	}
	
	/**
	 * If nothing was collected, no request is sent and the dialog stays open.
	 */
	private void saveValues() {
		// Locate input fields
		pendingValues = new ArrayList<Measure>();
		collectValues(parentLinearLayout);
		if (pendingValues.size() > 0) {		
			// Save values
			new SaveTransferValuesTask().execute();
		}
	}
	
	protected void updateTitle() {
		// Joins the caption and the fiche number with " - ". A missing Ficheno extra prints as the
		// text "null".
		setTitle(String.format("%1$s - %2$s", getString(R.string.erp_transfer_data_entering), ficheNo).trim());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// readIntentExtras must run before updateTitle and loadFieldDesign, because both use the
		// fields it sets.
		super.onCreate(savedInstanceState);
		// Set content view
		setContentView(R.layout.activity_erp_transfer_extension_dialog);
		// Set variables
		activity = this;
		// Read intent data
		readIntentExtras();		
		// Bind views to variables
		bindViews();	
		// Set listeners
		setButtonListeners();	
		// Update form title
		updateTitle();
		// Load field design
		loadFieldDesign();
	}	

	/**
	 * Posts the Measures one after another and keeps only the last response. The first exception
	 * stops the loop and replaces the result with one carrying the exception text. A fiche-level
	 * value sends the literal string "null" as stlineref.
	 */
	protected class SaveTransferValuesTask extends AsyncTask<Object, Void, Setting> {
		@Override
		protected Setting doInBackground(Object... params) {
			Setting result = new Setting();
			try {
				for (Measure measure : pendingValues) {
					// Post request
					result = ApiClient.postWithParams("order/seterptransferextensionvalue", new NameValuePair[] {
							new NameValuePair("stficheref", Integer.toString(measure.minimum)),
							new NameValuePair("stlineref", 
									measure.maximum == null ? "null" : Integer.toString(measure.maximum)),
							// Field
							new NameValuePair("fieldref", Integer.toString(measure.id)),
							// Field value
							new NameValuePair("value", measure.unit),
							new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = new Setting();
				result.message = e.toString();
			}
			return result;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(Setting result) {
			if (progressDialog != null)
				progressDialog.dismiss();	
			if (result.success) {
				if (result.data != null) {					
					// Code 0 closes the dialog and 107 shows result_107. Any other code leaves the
					// dialog open without a message.
					int resultCode = Integer.parseInt(result.data.toString());
					if (resultCode == 0) {
						finish();
					} else if (resultCode == 107) {
						DialogHelper.showMessage(activity, R.string.warning, R.string.result_107);
					}
				}
			} else {
				if(result.message != null)
					DialogHelper.showMessage(activity, R.string.warning, result.message);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate, non-cancelable progress dialog that onPostExecute dismisses.
			progressDialog = ProgressDialog.show(activity, 
					activity.getResources().getString(R.string.loading), 
					activity.getResources().getString(R.string.please_wait), true, false);	
		}
	}
}
