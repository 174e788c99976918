/*
 * Edits the dispatch number of an order fiche. On start, the update task runs with no argument,
 * posting a null dispatch number, and a successful response's data fills the text field. OK posts
 * the entered number in a new task and finishes at once, so that response arrives while the
 * activity is finishing. Each request sends the module and fiche references from the intent along
 * with AppSettings.lgSetRef and OrderSelectionState.terminalRef.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Setting;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class EnterDispatchNoActivity extends AppCompatActivity {
	private Activity activity;

	private int moduleRef;
	private int orderFicheRef;
	private String ficheNo;
	
	private EditText dispatchNoEditText;
	private Button okButton;
	private Button cancelButton;	
	
	private void setButtonListeners() {
		okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				submitDispatchNo();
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
		dispatchNoEditText = (EditText)findViewById(R.id.dispatchNoEditText);
		okButton = (Button)findViewById(R.id.okButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
	}
	
	private void readIntentExtras() {
		// Get data from intent
		Intent dataIntent = getIntent();
		moduleRef = dataIntent.getIntExtra("Moduleref", 0);
		orderFicheRef = dataIntent.getIntExtra("Orderficheref", 0);
		ficheNo = dataIntent.getStringExtra("Ficheno");
	}
	
	/**
	 * An empty entry is ignored. Otherwise the task keeps running after finish(), and its outcome
	 * is handled in onPostExecute.
	 */
	private void submitDispatchNo() {
		// Get result
		if (dispatchNoEditText.getText().length() > 0) {
			// Update dispatch no
			new DispatchNoUpdateTask().execute(dispatchNoEditText.getText().toString());
			// Finish activity
			finish();			
		}
	}	
	
	/**
	 * Posts to order/dispatchnoupdate in the background and applies the response on the UI thread.
	 * The same task serves both the initial fill and the submit.
	 */
	private class DispatchNoUpdateTask extends AsyncTask<Object, Void, Setting> {		
		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(Setting result) {
			// If successful, returned data replaces the field text. Otherwise result.message is shown
			// as a warning when present.
			if (result.success) {
				if (result.data != null) {
					// Set dispatch no
					dispatchNoEditText.setText(result.data.toString());
				}
			} else {
				// Show message
				if (result.message != null) {
					// Once the activity is finishing, the message goes to a toast on the
					// application context instead of a dialog on this activity.
					if (activity.isFinishing())
						Toast.makeText(getApplicationContext(), result.message, Toast.LENGTH_LONG).show();
					else
						DialogHelper.showMessage(activity, R.string.warning, result.message);
				}
			}
		}

		@Override
		protected Setting doInBackground(Object... params) {
			// Called without parameters, as onCreate does, it sends a null dispatch number.
			String dispatchNo = (params.length == 0 ? null : (String)params[0]);
			Setting result = new Setting();
			try {
				// Post request
				result = ApiClient.postWithParams("order/dispatchnoupdate", new NameValuePair[] {
					new NameValuePair("lgsetref", Integer.toString(AppSettings.lgSetRef)),
					new NameValuePair("orderficheref", Integer.toString(orderFicheRef)),
					new NameValuePair("moduleref", Integer.toString(moduleRef)),
					// New dispatch no
					new NameValuePair("dispatchno", dispatchNo),
					new NameValuePair("terminalref", Integer.toString(OrderSelectionState.terminalRef))
				});
			} catch (Exception ex) {
				ex.printStackTrace();
				// On an exception the result is the default Setting, carrying the exception text
				// as its message for onPostExecute.
				result.message = ex.toString();
			}
			return result;
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_dispatch_no);
	
		activity = this;
		
		// Bind views to variables
		bindViews();
		// Read intent data
		readIntentExtras();
		// Set listeners
		setButtonListeners();
		// Set title
		activity.setTitle(ficheNo);
		// Fill dispatch no
		new DispatchNoUpdateTask().execute();
	}
}
