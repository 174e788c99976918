/*
 * A dialog-style screen for one scanned barcode. It shows the item data passed in the launching
 * intent, proposes a label amount, and returns the amount together with the two dates, the special
 * code, the lock flag and the barcode type. onCreate reads the extras first, then binds and fills
 * the views, adjusts field visibility, attaches listeners and sets up input. A result is set only
 * by submitResult, which uses ResultCodes2.success and then finishes. Cancel finishes without
 * calling setResult, so the caller gets the default cancelled result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.constants.PermissionCodes;
import app.constants.ResultCodes2;

import java.util.Calendar;

import tr.com.zentanex.pronicdeysdroid.R;

public class CustomerBarcodeDialogActivity extends AppCompatActivity {
	private Activity activity;
	private InputMethodManager inputMethodManager;
	private DatePickerDialog.OnDateSetListener productionDateListener;
	private DatePickerDialog.OnDateSetListener expirationDateListener;
	
	private int moduleRef;
	private String barcode;
	private String itemCode;
	private String itemName;
	private String unitCode;
	private double orlAmount;
	private double stlAmount;
	private boolean useSpecode;
	private int barcodeType;
	private boolean amountIsOne;
	
	private TextView barcodeTextView;
	private TextView itemCodeTextView;
	private TextView itemNameTextView;
	private TextView orlAmountTextView;
	private TextView orlUnitCodeTextView;
	private TextView stlAmountTextView;
	private TextView stlUnitCodeTextView;
	private TextView productionDateTextView;
	private EditText productionDateEditText;
	private EditText expirationDateEditText;
	private EditText labelAmountEditText;
	private TextView unitCodeTextView;
	private TextView transactionSpecialCodeTextView;
	private EditText transactionSpecialCodeEditText;
	private CheckBox lockAmountCheckBox;
	private Button okButton;
	private Button cancelButton;	
	
	/**
	 * Replaces a comma with a period first, so both "12,5" and "12.5" give 12.5. Any failure
	 * returns NaN instead of throwing, and that includes a null value, because the
	 * NullPointerException is caught too.
	 */
	private double parseAmount(String value) {
		try {
			return Double.valueOf(value.replace(',', '.'));
		} catch (Exception ex) {
			return Double.NaN;
		}
	}	
	
	private void setListeners() {
		// Enter on key-down submits the amount. Any event that is not a key-down, such as a
		// key-up, is reported as handled by returning true.
		labelAmountEditText.setOnKeyListener(new View.OnKeyListener() {	
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						submitResult();
						return false;
					}
				} else {
					return true;
				}
				return false;
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				submitResult();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Opens a date picker preset to today. The lambda reads the expirationDateListener field
		// only when the field is clicked, so assigning that field further down this method still
		// takes effect.
		expirationDateEditText.setOnClickListener(view-> {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dialog = new DatePickerDialog(activity, expirationDateListener, year, month, day);
			dialog.show();
		});
		
		productionDateEditText.setOnClickListener(view-> {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dialog = new DatePickerDialog(activity, productionDateListener, year, month, day);
			dialog.show();
		});
		
		expirationDateListener = (view, year, month, day)-> {
			// The picker's month is zero-based, hence the +1. Day 5 with month index 0 becomes
			// "05.01." followed by the four-digit year.
			expirationDateEditText.setText(String.format("%02d.%02d.%3$d", day, month + 1, year));
		};
		
		productionDateListener = (view, year, month, day)-> {
			productionDateEditText.setText(String.format("%02d.%02d.%3$d", day, month + 1, year));
		};
	}
	
	private void bindViews() {
		barcodeTextView = (TextView)findViewById(R.id.barcodeTextView);
		itemCodeTextView = (TextView)findViewById(R.id.itemCodeTextView);
		itemNameTextView = (TextView)findViewById(R.id.itemNameTextView);
		orlAmountTextView = (TextView)findViewById(R.id.orlAmountTextView);
		orlUnitCodeTextView = (TextView)findViewById(R.id.orlUnitCodeTextView);
		stlAmountTextView = (TextView)findViewById(R.id.stlAmountTextView);
		stlUnitCodeTextView = (TextView)findViewById(R.id.stlUnitCodeTextView);
		labelAmountEditText = (EditText)findViewById(R.id.labelAmountEditText);
		unitCodeTextView = (TextView)findViewById(R.id.unitCodeTextView);
		expirationDateEditText = (EditText)findViewById(R.id.expirationDateEditText);
		productionDateEditText = (EditText)findViewById(R.id.productionDateEditText);
		productionDateTextView = (TextView)findViewById(R.id.productionDateTextView);
		transactionSpecialCodeTextView = (TextView)findViewById(R.id.transactionSpecialCodeTextView);
		transactionSpecialCodeEditText = (EditText)findViewById(R.id.transactionSpecialCodeEditText);
		lockAmountCheckBox = (CheckBox)findViewById(R.id.lockAmountCheckBox);
		okButton = (Button)findViewById(R.id.okButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
	}
	
	/**
	 * Both amounts default to NaN when their extra is absent, and populateViews then leaves the
	 * matching label and unit empty.
	 */
	private void readIntentExtras() {
		// Get data from intent
		Intent dataIntent = getIntent();
		moduleRef = dataIntent.getIntExtra("Moduleref", 0);
		barcode = dataIntent.getStringExtra("Barcode");
		itemCode = dataIntent.getStringExtra("ItemCode");
		itemName = dataIntent.getStringExtra("ItemName");
		unitCode = dataIntent.getStringExtra("UnitCode");
		orlAmount = dataIntent.getDoubleExtra("OrlAmount", Double.NaN);
		stlAmount = dataIntent.getDoubleExtra("StlAmount", Double.NaN);
		useSpecode = dataIntent.getBooleanExtra("UseSpecode", false);
		barcodeType = dataIntent.getIntExtra("BarcodeType", 0);
		amountIsOne = dataIntent.getBooleanExtra("AmountIsOne", false);
	}

	private void configureInputs() {
		// With TYPE_NULL no keyboard appears, so the date fields can only be filled through the
		// pickers opened on click.
		expirationDateEditText.setInputType(InputType.TYPE_NULL);
		productionDateEditText.setInputType(InputType.TYPE_NULL);
		// Set focus
		labelAmountEditText.requestFocus();
		labelAmountEditText.selectAll();
		// Set keyboard
		inputMethodManager.showSoftInput(labelAmountEditText, InputMethodManager.SHOW_IMPLICIT);
		// In the planned-production and scan modules, the production date and lock controls are
		// hidden. submitResult still reads them, so it sends whatever text and checked state they
		// hold.
		if (moduleRef == PermissionCodes.plannedProductionCode || moduleRef == PermissionCodes.scanCode) {
			productionDateTextView.setVisibility(View.GONE);
			productionDateEditText.setVisibility(View.GONE);
			lockAmountCheckBox.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An empty field or a non-positive amount does nothing, and the dialog stays open with no
	 * message. An unparsable entry becomes NaN, which fails the > 0 test.
	 */
	private void submitResult() {
		// Get result
		if (labelAmountEditText.getText().length() > 0) {
			double labelAmount = parseAmount(labelAmountEditText.getText().toString());
			
			// Get result
			if (labelAmount != Double.NaN && labelAmount > 0) {
				// Add extras to intent
				Intent resultIntent = new Intent();
				resultIntent.putExtra("LabelAmount", labelAmount);
				resultIntent.putExtra("ExpirationDate", expirationDateEditText.getText().toString());
				resultIntent.putExtra("ProductionDate", productionDateEditText.getText().toString());
				resultIntent.putExtra("Specode", transactionSpecialCodeEditText.getText().toString());
				resultIntent.putExtra("LockedAmount", lockAmountCheckBox.isChecked());
				resultIntent.putExtra("BarcodeType", barcodeType);
				// Set result
				setResult(ResultCodes2.success, resultIntent);
				finish();
			}
		}
	}
	
	private void applyFieldVisibility() {
		if (!useSpecode) {
			transactionSpecialCodeTextView.setVisibility(View.GONE);
			transactionSpecialCodeEditText.setVisibility(View.GONE);
		}
		// For single-unit type-1 barcodes the amount cannot be edited, so the value set by
		// populateViews is the one submitted.
		if (amountIsOne && barcodeType == 1) {
			labelAmountEditText.setEnabled(false);
		}
	}

	private void populateViews() {
		barcodeTextView.setText(barcode);
		itemCodeTextView.setText(itemCode);
		itemNameTextView.setText(itemName);
		if (!Double.isNaN(orlAmount)) {
			orlAmountTextView.setText(String.format("%1$.2f", orlAmount));
			orlUnitCodeTextView.setText(unitCode);
		}
		if (!Double.isNaN(stlAmount)) {
			stlAmountTextView.setText(String.format("%1$.2f", stlAmount));
			stlUnitCodeTextView.setText(unitCode);
		}
		// The proposed amount is what is still open: orlAmount 10 and stlAmount 3.5 give 6.5. If
		// either value is NaN the comparison is false and the amount is 0.
		double remainingAmount = (orlAmount > stlAmount ? orlAmount - stlAmount : 0d);
		if (amountIsOne && barcodeType == 1) {
			// Caps the proposal at one unit: 6.5 becomes 1, while 0.4 stays 0.4.
			if (remainingAmount >= 1) {
				remainingAmount = 1;
			}
		}
		// "%.2f" formats with the default locale, so the text may contain a comma, which
		// parseAmount accepts.
		labelAmountEditText.setText(String.format("%1$.2f", remainingAmount));
		unitCodeTextView.setText(unitCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_barcode_dialog);
		activity = this;
		// The input method manager must be set before configureInputs runs. The intent fields must
		// be read before populateViews and applyFieldVisibility use them.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Read intent data
		readIntentExtras();
		// Bind views to variables
		bindViews();
		// Populate views
		populateViews();
		// Set visibility status of some views
		applyFieldVisibility();
		// Set listeners
		setListeners();	
		// Configure inputs
		configureInputs();	
	}
}
