/*
 * A dialog that shows an item's two amounts with their unit codes and pre-fills the entry with
 * MaxAmount. OK accepts a positive amount and, when CheckAmount is set, only one no larger than
 * MaxAmount. It then returns the amount with the production line reference under
 * ResultCodes2.success and finishes. Each rejected entry shows a toast and keeps the dialog open.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.constants.ResultCodes2;

import tr.com.zentanex.pronicdeysdroid.Common.NumberParser;
import tr.com.zentanex.pronicdeysdroid.R;

public class EnterAmountDialogActivity extends AppCompatActivity {
	private Activity activity;

	private int pprodlineRef;
	private String itemCode;
	private String itemName;
	private String orlUnitCode;
	private double orlAmount;
	private String stlUnitCode;
	private double stlAmount;
	private boolean checkAmount;
	private double maxAmount;

	private TextView itemCodeTextView;
	private TextView itemNameTextView;
	private TextView orlAmountTextView;
	private TextView orlUnitCodeTextView;
	private TextView stlAmountTextView;
	private TextView stlUnitCodeTextView;
	private EditText amountEditText;
	private Button okButton;
	private Button cancelButton;	
	
	private void setListeners() {
		okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				submitAmount();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void bindViews() {
		itemCodeTextView = (TextView)findViewById(R.id.itemCodeTextView);
		itemNameTextView = (TextView)findViewById(R.id.itemNameTextView);
		orlAmountTextView = (TextView)findViewById(R.id.orlAmountTextView);
		orlUnitCodeTextView = (TextView)findViewById(R.id.orlUnitCodeTextView);
		stlAmountTextView = (TextView)findViewById(R.id.stlAmountTextView);
		stlUnitCodeTextView = (TextView)findViewById(R.id.stlUnitCodeTextView);
		amountEditText = (EditText)findViewById(R.id.amountEditText);
		okButton = (Button)findViewById(R.id.okButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
	}
	
	/**
	 * Every amount defaults to 0 when its extra is absent. Without MaxAmount the entry starts as
	 * "0.0", and with CheckAmount set any positive amount is then rejected.
	 */
	private void readIntentExtras() {
		// Get data from intent
		Intent dataIntent = getIntent();
		pprodlineRef = dataIntent.getIntExtra("Pprodlineref", 0);
		itemCode = dataIntent.getStringExtra("ItemCode");
		itemName = dataIntent.getStringExtra("ItemName");
		orlUnitCode = dataIntent.getStringExtra("OrlUnitCode");
		orlAmount = dataIntent.getDoubleExtra("OrlAmount", 0d);
		stlUnitCode = dataIntent.getStringExtra("StlUnitCode");
		stlAmount = dataIntent.getDoubleExtra("StlAmount", 0d);
		checkAmount = dataIntent.getBooleanExtra("CheckAmount", false);
		maxAmount = dataIntent.getDoubleExtra("MaxAmount", 0d);
	}

	/**
	 * Holds the last parsed entry. It is written only by submitAmount.
	 */
	private double amount;
	
	/**
	 * Checks run in order: empty text gives message_11, a value not above 0 gives message_11, and
	 * a value above the maximum gives message_15 filled with maxAmount. With a maximum of 5 and
	 * checking on, 6 is refused and 5 is accepted, because the test is strictly greater.
	 */
	private void submitAmount() {
		if (amountEditText.getText().length() > 0) {
			amount = NumberParser.parseDouble(amountEditText.getText().toString());
			
			if (amount > 0) {
				if (checkAmount && amount > maxAmount) {
					Toast.makeText(activity, 
						String.format(getString(R.string.message_15), maxAmount), 
						Toast.LENGTH_SHORT).show();						
				} else {
					// Add extras to intent
					Intent resultIntent = new Intent();
					resultIntent.putExtra("Pprodlineref", pprodlineRef);
					resultIntent.putExtra("Amount", amount);
					// Set result
					setResult(ResultCodes2.success, resultIntent);
					finish();
				}
			} else {
				Toast.makeText(activity, 
						getString(R.string.message_11), 
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, 
					getString(R.string.message_11), 
					Toast.LENGTH_SHORT).show();
		}		
	}
	
	private void populateViews() {
		itemCodeTextView.setText(itemCode);
		itemNameTextView.setText(itemName);
		orlUnitCodeTextView.setText(orlUnitCode);
		orlAmountTextView.setText(Double.toString(orlAmount));
		stlUnitCodeTextView.setText(stlUnitCode);
		stlAmountTextView.setText(Double.toString(stlAmount));
		// Double.toString always uses a period, so 12 shows as "12.0".
		amountEditText.setText(Double.toString(maxAmount));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views and extras must both be ready before populateViews. Their relative order does not
		// matter here.
		setContentView(R.layout.activity_enter_amount_dialog);
	
		activity = this;
		
		// Bind views to variables
		bindViews();
		// Read intent data
		readIntentExtras();
		// Populate views
		populateViews();
		// Set listeners
		setListeners();	
	}
}
