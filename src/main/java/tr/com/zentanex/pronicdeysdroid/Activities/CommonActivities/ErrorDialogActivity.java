/*
 * Shows a list of BarcodeResult entries from the intent in a ListView, using BarcodeResultAdapter
 * and the adapter_barcode_result row layout. The title is the error_messages text, followed by " -
 * " and the Caption extra when one is given. Back only finishes the activity. onCreate also calls
 * DialogHelper.showResultDialog with Gravity.BOTTOM before the adapter is attached.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.orders.model.BarcodeResult;
import app.orders.adapter.BarcodeResultAdapter;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

public class ErrorDialogActivity extends AppCompatActivity {
	private Activity activity;
	
	private String caption;
	
	private ArrayList<BarcodeResult> barcodeResults;
	
	private ListView resultListView;
	private Button backButton;
		
	private void initInputManager() {
		InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}	
	
	private void setBackListener() {
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}	
	
	private void bindViews() {
		resultListView = (ListView)findViewById(R.id.resultListView);
		backButton = (Button)findViewById(R.id.backButton);
	}	
	
	private void setupAdapter() {
		// Fill adapter
		BarcodeResultAdapter adapter = new BarcodeResultAdapter(activity,
			R.layout.adapter_barcode_result, barcodeResults);
		// Set adapter
		resultListView.setAdapter(adapter);
	}	
	
	/**
	 * getParcelableArrayListExtra returns null when BarcodeResults is absent, and that null is
	 * passed on to the adapter.
	 */
	private void readIntentExtras() {
		// Get data from intent
		Intent dataIntent = getIntent();
		caption = dataIntent.getStringExtra("Caption");
		// BarcodeResults must be a parcelable list of BarcodeResult items for BarcodeResultAdapter.
		barcodeResults = dataIntent.getParcelableArrayListExtra("BarcodeResults");	
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readIntentExtras must run before the title is set and before setupAdapter, since both
		// use its fields.
		setContentView(R.layout.activity_common_list);
		
		activity = this;
		
		// Get input method manager
		initInputManager();		
		// Bind views to variables
		bindViews();
		// Read data from intent extras
		readIntentExtras();		
		// Set click listener
		setBackListener();
		// Set activity title
		activity.setTitle(caption != null ? String.format("%1s - %2s", getString(R.string.error_messages), caption) :
			String.format("%1s", getString(R.string.error_messages)));
		// Runs before the list is filled by setupAdapter below.
		DialogHelper.showResultDialog(activity, Gravity.BOTTOM);
		// Setup adapter
		setupAdapter();
	}
}
