/*
 * Shows the pick route of one sales picking document as a server-filled list, and lets the user
 * scan location or item barcodes against the selected row. On create it reads the document ref,
 * the post route and a named parameter list from the intent, fetches the list column config, then
 * fetches the route rows. Scans from the shared hardware reader, the camera integrator or the edit
 * text all go through processBarcode. In location mode the scan is resolved on the server and
 * moves the selection. In item mode the scan fills the shared parameter list and posts it to the
 * route, and the reply may open the amount dialog, whose result posts the same list again. Most
 * replies end by reloading the list and restarting the reader.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.adapters.QueueNumberAdapter;

import app.orders.model.ConfigEntry;
import app.orders.model.ItemRow;
import app.model.Invoice;
import app.orders.model.LocationInfo;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeType;
import app.orders.enums.KeyCodes;
import app.orders.enums.RequestCodes;
import app.orders.enums.ResultCodes;
import app.orders.enums.ScanSource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;

public class SalesPickingRotaDialogActivity extends AppCompatActivity {

	private Activity hostActivity;
	/**
	 * Document ref from the "Salespickingref" extra (0 when absent), sent as salespickingref by
	 * the fill, block and unblock requests.
	 */
	private int salesPickingRef;
	private String ficheNo;
	private Button backButton;
	private Button readModeButton;
	private ListView unitListView;
	private EditText barcodeEditText;
	private ProgressDialog progressDialog;
	/**
	 * Endpoint for item barcode posts; when it is null, item scans post nothing and only restart
	 * the reader.
	 */
	private String route;
	/**
	 * Parameter list from the intent, filled in place by name in processBarcode and
	 * onActivityResult and posted as a whole; entries whose names match no rule keep the values
	 * they arrived with.
	 */
	private ArrayList<NameValue> restParameters;
	private String listViewName;
	/**
	 * Column config parsed by ListViewConfigTask; the route list is only fetched once this has at
	 * least one entry, and it shapes both the adapter rows and the detail panel.
	 */
	private ArrayList<Invoice> listFields;
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout selectedItemParentLayout;
	private LinearLayout selectedItemLayout;
	/**
	 * Rows of the latest successful fill; null until the first one, and selectLocationByCode finds
	 * nothing while it is null.
	 */
	private ArrayList<ItemRow> locations;
	/**
	 * Position of the selected row, shared by the detail panel, block, scans and the amount
	 * dialog. After a reload it is clamped to the last row: with 5 rows and index 4, a reload
	 * returning 3 rows gives 2, and an empty reload gives -1.
	 */
	private int selectedIndex;
	private Button barcodeCheckButton;
	private SerialLotPrompter serialLotPrompter;
	private InputMethodManager inputMethodManager;
	private ReadModeController readModeController;
	private TextView readModeTextView;

	/**
	 * Set when the camera button is pressed; while true, a reply with message code 0 relaunches
	 * the camera instead of reloading. Cleared when an activity result arrives with no intent.
	 */
	private boolean barcodeScanning;

	/**
	 * Built once by startBarcodeCapture and reused for every later camera launch.
	 */
	private IntentIntegrator barcodeScanner;
	
	/**
	 * Last scanned code after optional GS1-128 parsing; this is the value placed in the "barcode"
	 * parameter.
	 */
	private String barcode;

	/**
	 * True only when the GS1128_ENABLED setting is 1 and the user toggle is on; see
	 * updateGs1128Hint.
	 */
	private boolean gs1128Enabled;

	private Button lockPacketButton;

	/**
	 * Location resolved by LocationInfoTask; its queue number or logical ref decides which row
	 * selectLocationByCode selects.
	 */
	private LocationInfo selectedLocation;
	/**
	 * Code of the selected row, kept so RotaFillTask can find the same location again after a
	 * reload.
	 */
	private String selectedLocationCode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_rota_dialog);
		hostActivity = this;

		// The order matters: the input manager is needed by prepareBarcodeInput, the list name by
		// the config task, and the fiche number by the title. Views must be bound before
		// initReadMode and setListeners touch them.
		initHelpers();
		initListViewName();
		readIntentExtras();
		bindViews();
		initReadMode();
		setListeners();

		setTitle(String.format("%1$s - %2$s",  getString(R.string.order_rota), ficheNo).trim());

		prepareBarcodeInput();
		// Starts the config fetch, which in turn triggers the first route list fetch.
		loadListViewConfig();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_order_rota, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.blockMenuItem) {
			blockLocation();
		} else if (id == R.id.unblockMenuItem) {
			unblockLocation();
		}

		// Both menu actions still fall through to the base handler, whatever it returns.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The reader is shared through AppSettings, so it is paused while this screen is hidden.
		AppSettings.scanner.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen as the reader's listener every time it returns to the front, then
		// starts the reader.
		AppSettings.scanner.setListener(this::onBarcodeScanned);
		restartReader();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent results) {
		super.onActivityResult(requestCode, resultCode, results);

		// Amount dialog result: the chosen unit, amount, conversion factors and specode go into
		// their named parameters. The barcode, location and item refs stay as processBarcode last
		// set them, and the same list is posted again.
		if (requestCode == RequestCodes.AMOUNT && resultCode == ResultCodes.OK) {
			int uomref = results.getIntExtra("Uomref", 0);
			double amount = results.getDoubleExtra("Amount", Double.NaN);
			double convfact1 = results.getDoubleExtra("Convfact1", Double.NaN);
			double convfact2 = results.getDoubleExtra("Convfact2", Double.NaN);
			String eanSpecode = results.getStringExtra("Specode");

			if (uomref > 0 && amount != Double.NaN && convfact1 != Double.NaN && convfact2 != Double.NaN) {
				for (NameValue parameter : restParameters) {
					String name = parameter.getName();
					String value = null;

					if (name.equals("partialUomref")) {
						value = Integer.toString(uomref);
					} else if (name.equals("partialAmount")) {
						value = Double.toString(amount);
					} else if (name.equals("partialConvfact1")) {
						value = Double.toString(convfact1);
					} else if (name.equals("partialConvfact2")) {
						value = Double.toString(convfact2);
					} else if (name.equals("eanSpecode")) {
						// Set directly rather than through value, so a null specode from the
						// dialog also overwrites the entry; the other parameters only change when
						// a value is present.
						parameter.setValue(eanSpecode);
					}

					if (value != null) {
						parameter.setValue(value);
					}
				}

				progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
				new BarcodeResultTask().execute(route, restParameters);
			}
		} else if (results != null) {
			// Any other result that carries an intent is parsed as a camera scan result, and its
			// text, when present, takes the same path as a typed or hardware scan.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, results);
			if (scanResult.getContents() != null) {
				processBarcode(scanResult.getContents());
			}
		} else {
			// A result without an intent ends camera mode, so later successful posts reload the
			// list instead of relaunching the camera.
			barcodeScanning = false;
		}
	}

	private void blockLocation() {
		// Blocks the location of the selected row by its location ref; when no row is at that
		// position, no request is sent.
		ItemRow item = (ItemRow)unitListView.getItemAtPosition(selectedIndex);
		if (item != null) {
			new RotaBlockTask().execute(Integer.toString(item.locationRef));
		}
	}

	private void unblockLocation() {
		// Sends no location; the unblock request carries only the document and terminal refs.
		new RotaUnblockTask().execute();
	}

	private void initReadMode() {
		readModeController = new ReadModeController();
		// TYPE_NULL keeps the soft keyboard from opening when the field gains focus, so scanner
		// input can land there without it.
		barcodeEditText.setInputType(InputType.TYPE_NULL);

		updateGs1128Hint(true);
		barcodeCheckButton.setVisibility(View.GONE);
		lockPacketButton.setVisibility(View.GONE);
	}

	private void initHelpers() {
		serialLotPrompter = new SerialLotPrompter();
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void initListViewName() {
		listViewName = "SalesPickingRotaDialogActivity-ListView";
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		salesPickingRef = intent.getIntExtra("Salespickingref", 0);
		ficheNo = intent.getStringExtra("Ficheno");
		route = intent.getStringExtra("Route");
		restParameters = intent.getParcelableArrayListExtra("RestParameters");
	}

	private void setListeners() {
		// Tapping the mode label flips between item and location scanning.
		readModeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readModeController.toggleReadMode();
			}
		});

		readModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				barcodeScanning = true;
				startBarcodeCapture();
				SalesPickingRotaDialogActivity.this.launchBarcodeCapture();
			}
		});

		barcodeEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter with non-empty text is acted on only for the key-down event, so the
				// matching key-up does not process the same code twice.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && barcodeEditText.getText().length() > 0) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						processBarcode(barcodeEditText.getText().toString());
						return true;
					}
				}

				return false;
			}
		});

		barcodeEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On a real press the whole text is selected and the field becomes typable, so
				// manual entry replaces the previous code; prepareBarcodeInput turns it back to
				// TYPE_NULL after a scan.
				if (view.isPressed()) {
					barcodeEditText.setSelection(0, barcodeEditText.getText().length());
					barcodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
					inputMethodManager.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
                finish();
            }
        });

		unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				view.setSelected(true);
				// A tap changes the selection that scans, block and the detail panel all use.
				selectedIndex = position;
				updateSelectedItemView();
			}
		});

		refreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						loadRotaList();
					}
				}
		);

		// Double tap toggles GS1-128 parsing; the setting must still allow it. The listener
		// returns false, so the touch is not consumed by this gesture.
		final GestureDetector gestureDetector = new GestureDetector(hostActivity, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDoubleTap(MotionEvent e) {
				updateGs1128Hint(!gs1128Enabled);
				return false;
			}
		});

		barcodeEditText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	private void loadListViewConfig() {
		new ListViewConfigTask().execute();
	}

	private void loadRotaList() {
		new RotaFillTask().execute();
	}

	private void bindViews() {
		backButton = (Button)findViewById(R.id.backButton);
		readModeButton = (Button)findViewById(R.id.readModeButton);
		unitListView = (ListView)findViewById(R.id.unitTotalListView);
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshLayout);
        barcodeEditText = (EditText)findViewById(R.id.barcodeEditText);
		selectedItemParentLayout = (LinearLayout)findViewById(R.id.selectedItemParentLayout);
		selectedItemLayout = (LinearLayout)findViewById(R.id.selectedItemLayout);
		ToggleButton sortButton = (ToggleButton)findViewById(R.id.sortButton);
		barcodeCheckButton = (Button)findViewById(R.id.barcodeCheckButton);
		readModeTextView = (TextView)findViewById(R.id.readModeTextView);
		lockPacketButton = (Button)findViewById(R.id.lockPacketButton);
	}

	private void refreshSelectedItem(ArrayList<Invoice> listViewFields, JSONObject item) {
		// The detail panel is rebuilt from the column config and one row's JSON; copyViewTexts
		// later fills it by matching view tags.
		selectedItemLayout.removeAllViewsInLayout();
		FormBuilder.buildFields(hostActivity, selectedItemLayout, listViewFields, item, true);
	}

	private void prepareBarcodeInput() {
		// Returns the field to scan state: keyboard hidden, text fully selected so the next input
		// replaces it, and focus on the field so keyboard-style scanner input arrives here.
		barcodeEditText.setInputType(InputType.TYPE_NULL);
		inputMethodManager.hideSoftInputFromWindow(barcodeEditText.getWindowToken(), 0);
		barcodeEditText.setSelection(0, barcodeEditText.getText().length());
		barcodeEditText.requestFocus();
	}

	private void setReadModeText(final String text) {
		// Posted to the UI thread because toggleReadMode can run from callbacks; the Thread object
		// is only used as a Runnable and is never started.
		runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				readModeTextView.setText(text);
			}
		}));
	}

	/**
	 * Walks the adapter-built row view recursively. Each leaf's tag finds the detail panel
	 * TextView with the same tag, and its text is copied over; leaves with no match are skipped.
	 * Every leaf is cast to TextView.
	 */
	private void copyViewTexts(ViewGroup parentLayout) {
		int childCount = parentLayout.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			View view = parentLayout.getChildAt(i);

			if (view instanceof ViewGroup) {
				copyViewTexts((ViewGroup)view);
			} else {
				Object tag = view.getTag();
				TextView destTextView = (TextView)selectedItemLayout.findViewWithTag(tag);
				if (destTextView != null) {
					destTextView.setText(((TextView)view).getText());
				}
			}
		}
	}

	/**
	 * Clears every leaf of the detail panel, each treated as a TextView; this is used when no row
	 * is selected.
	 */
	private void clearViewTexts(ViewGroup parentLayout) {
		int childCount = parentLayout.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			View view = parentLayout.getChildAt(i);

			if (view instanceof ViewGroup) {
				clearViewTexts((ViewGroup)view);
			} else {
				((TextView)view).setText(null);
			}
		}
	}
	
	private void updateSelectedItemView() {
		ItemRow selItem = (ItemRow)unitListView.getItemAtPosition(selectedIndex);

		// Recording the code here is what lets RotaFillTask restore this selection after a reload.
		selectedLocationCode = (selItem == null) ? null : selItem.locationCode;

		if (selItem == null) {
			clearViewTexts(selectedItemLayout);
		} else {
			QueueNumberAdapter adapter = (QueueNumberAdapter)unitListView.getAdapter();
			// A fresh row view is built with no convertView and no parent, only to read its texts
			// into the panel.
			View view = adapter.getView(selectedIndex, null, null);
			copyViewTexts((ViewGroup) view);
		}
	}

	private void updateGs1128Hint(Boolean enabled) {
		// Example: with the setting at 1, enabled true gives parsing on. With the setting at 0,
		// parsing stays off whatever the double tap asks.
		gs1128Enabled = (ParameterCache.getParameter(KeyCodes.GS1128_ENABLED) == 1 && enabled);
		if (gs1128Enabled) {
			barcodeEditText.setHint(R.string.gs1128);
		} else {
			barcodeEditText.setHint("");
		}
	}

	private void onBarcodeScanned(String barcode) {
		// Hardware reader callback; the field is reset before the code is handled.
		prepareBarcodeInput();
		processBarcode(barcode);
	}

	/**
	 * The argument is only checked for being empty; matching uses selectedLocation. With a queue
	 * number, the first row whose queue number is at least that value wins, so rows with queues 3,
	 * 5 and 8 and a scanned queue of 4 select index 1. Without a queue number, the row whose
	 * location ref equals the logical ref wins.
	 */
	private void selectLocationByCode(String locationCode) {
		boolean found = false;

		if (locations != null) {
			if (!locationCode.equals("")) {
				int index = -1;
				for (ItemRow row : locations) {
					++index;
					if (selectedLocation.queueNr != null) {
						if (row.queueNr != null && row.queueNr >= selectedLocation.queueNr) {
							found = true;
							selectedIndex = index;
							break;
						}
					} else if (row.locationRef == selectedLocation.logicalRef){
						found = true;
						selectedIndex = index;
						break;
					}
				}
			}
		}

		if (found) {
			unitListView.setSelection(selectedIndex);
			updateSelectedItemView();
			// This runs after a location scan, so toggling switches back to item mode and the next
			// scan is treated as an item.
			readModeController.toggleReadMode();
		} else {
			DialogHelper.showMessage(hostActivity, R.string.warning, R.string.message_35);
		}
	}

	private void fetchLocationInfo(String barcode) {
		new LocationInfoTask().execute(barcode);
	}

	private void processBarcode(final String barcode) {
		// Location mode asks the server which location the code belongs to. Item mode runs on the
		// UI thread, because callers include the reader callback.
		if (readModeController.getReadMode() == ScanSource.LocationBarcode) {
			barcodeEditText.setText("");
			fetchLocationInfo(barcode);
		} else {
			runOnUiThread(() -> {
				barcodeEditText.setText("");

				if (gs1128Enabled) {
					// With GS1-128 on, only the parsed product code is used; when parsing yields
					// none, the field is cleared and nothing is posted.
					SalesPickingRotaDialogActivity.this.barcode = BarcodeParser.parse(barcode).getCode();
					if (SalesPickingRotaDialogActivity.this.barcode == null) {
						barcodeEditText.setText(null);
						SalesPickingRotaDialogActivity.this.restartReader();
						return;
					}
				} else {
					SalesPickingRotaDialogActivity.this.barcode = barcode;
				}

				ItemRow selItem = (ItemRow) unitListView.getItemAtPosition(selectedIndex);
				if (route != null && selItem != null) {
					// Fills the named parameters from the scan and the selected row. Partial
					// amounts and the specode are reset to null so values from an earlier amount
					// dialog are not sent with a new scan.
					for (NameValue parameter : restParameters) {
						String name = parameter.getName();
						String value = null;

						if (name.equals("barcode")) {
							value = SalesPickingRotaDialogActivity.this.barcode;
						} else if (name.equals("locationcode")) {
							value = selItem.locationCode;
						} else if (name.equals("partialUomref")
									|| name.equals("partialAmount")
									|| name.equals("partialConvfact1")
									|| name.equals("partialConvfact2")
									|| name.equals("eanSpecode")) {
							parameter.setValue(null);
						} else if (name.equals("selectedItemref")) {
							value = Integer.toString(selItem.itemRef);
						} else if (name.equals("selectedVariantref")) {
							value = Integer.toString(selItem.variantRef);
						}

						if (value != null) {
							parameter.setValue(value);
						}
					}

					progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
					new BarcodeResultTask().execute(route, restParameters);
				} else {
					// Without a route or a selected row nothing is posted; the reader is restarted
					// for the next scan.
					SalesPickingRotaDialogActivity.this.restartReader();
				}
			});
		}
	}

	private void restartReader() {
		AppSettings.scanner.start();
	}

	private void showSerialLotHint(final String text, final Integer itemRef, final Integer variantRef) {
		// Only the field hint changes, set on the UI thread.
		runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				barcodeEditText.setHint(text);
			}
		}));
	}

	/**
	 * Passes the product reply fields to AmountDialogActivity. The selected row's location is sent
	 * as the default when a row exists. The result returns to onActivityResult under
	 * RequestCodes.AMOUNT.
	 */
	private void openAmountDialog(final boolean checkAmount, final double maxAmount, final int barcodeKind, final int barcodeType, final boolean amountIsOne, final int orderUomref, final boolean useSpecode, final int checkType, final boolean locationOut, final ArrayList<UnitCodeInfo> unitInfos, final ArrayList<LocationInfo> locationInfos, final String barcode, final String itemCode, final String itemName) {
		ItemRow selItem = (ItemRow)unitListView.getItemAtPosition(selectedIndex);
		Intent intent = new Intent(hostActivity, AmountDialogActivity.class);
		intent.putExtra("CheckAmount", checkAmount);
		intent.putExtra("MaxAmount", maxAmount);
		intent.putExtra("BarcodeKind", barcodeKind);
		intent.putExtra("BarcodeType", barcodeType);
		intent.putExtra("AmountIsOne", amountIsOne);
		intent.putExtra("OrderUomref", orderUomref);
		intent.putExtra("UseSpecode", useSpecode);
		intent.putExtra("CheckType", checkType);
		intent.putExtra("LocationOut", locationOut);
		intent.putExtra("UnitCodeInfos", unitInfos);
		intent.putExtra("LocationInfos", locationInfos);
		if (selItem != null) {
			intent.putExtra("DefaultLocation", selItem.locationCode);
		}
		intent.putExtra("Barcode", barcode);
		intent.putExtra("ItemCode", itemCode);
		intent.putExtra("ItemName", itemName);

		startActivityForResult(intent, RequestCodes.AMOUNT);
	}

	private void startBarcodeCapture() {
		barcodeScanning = true;
		// The integrator is configured once with the fiche number as prompt; later calls only set
		// the flag.
		if (barcodeScanner != null) {
			return;
		}

		barcodeScanner = new IntentIntegrator(hostActivity);
		barcodeScanner.setPrompt(ficheNo);
		barcodeScanner.setBeepEnabled(false);
		barcodeScanner.setCameraId(0);
		barcodeScanner.setOrientationLocked(true);
		barcodeScanner.setCaptureActivity(BarcodeCaptureActivity.class);
	}

	private void launchBarcodeCapture() {
		// The camera is relaunched only while camera mode is on; BarcodeResultTask also calls this
		// after a code-0 reply.
		if (barcodeScanning) {
			barcodeScanner.initiateScan();
		}
	}

	/**
	 * Two-state scan mode that starts in item mode. Each change also updates the mode label, and
	 * toggling from any other mode leaves it unchanged.
	 */
	private class ReadModeController {
		private ScanSource mode;

		public ReadModeController() {
			setBarcodeMode();
		}

		public void toggleReadMode() {
			if (mode == ScanSource.Barcode) {
				setLocationMode();
			} else if (mode == ScanSource.LocationBarcode) {
				setBarcodeMode();
			}
		}

		public ScanSource getReadMode() {
			return mode;
		}

		public void setBarcodeMode() {
			mode = ScanSource.Barcode;
			setReadModeText(getString(R.string.read_mode_general));
		}

		public void setLocationMode() {
			mode = ScanSource.LocationBarcode;
			setReadModeText(getString(R.string.read_mode_location_barcode));
		}
	}

	private class SerialLotPrompter {
		public void showSerialLot(final Integer itemRef, final Integer variantRef) {
			showSerialLotHint(getString(R.string.serial_lot), itemRef, variantRef);
		}
	}

	/**
	 * Resolves a scanned location code on the server. The code is kept in a field so onPostExecute
	 * can pass it on.
	 */
	private class LocationInfoTask extends AsyncTask<String, Void, ConfigEntry> {
		String barcode = null;

		@Override
		protected ConfigEntry doInBackground(String... params) {
			barcode = params[0];

			// If the post throws, the newly constructed entry is returned with the exception's text
			// as its message, and onPostExecute handles it through its success flag.
			ConfigEntry result = new ConfigEntry();
			try {
				result = ApiClient.postForm("order/locationinfo", new NameValue[] { new NameValue("barcode", barcode) });
			} catch (Exception e) {
				e.printStackTrace();
				result.message = e.toString();
			}
			return result;
		}

		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(final ConfigEntry result) {
			// A location scan is handled here, so the reader is ready for the next barcode.
			AppSettings.scanner.start();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result.success) {
				selectedLocation = null;
				if (result.data != null) {
					JSONArray arrJson = (JSONArray)result.data;
					try {
						for(int i = 0; i < arrJson.length(); i++){
							// Each reply row replaces selectedLocation, so the last row wins;
							// fields missing from the JSON keep their defaults.
							selectedLocation = new LocationInfo();
							JSONObject json = arrJson.getJSONObject(i);

							if (!json.isNull("LOGICALREF")) {
								selectedLocation.logicalRef = json.getInt("LOGICALREF");
							}

							if (!json.isNull("CODE")) {
								selectedLocation.code = json.getString("CODE");
							}

							if (!json.isNull("BARCODE")) {
								selectedLocation.barcode = json.getString("BARCODE");
							}

							if (!json.isNull("QUEUENR")) {
								selectedLocation.queueNr = json.getInt("QUEUENR");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (selectedLocation == null) {
					DialogHelper.showMessage(hostActivity, R.string.warning, R.string.message_34);
				} else {
					selectLocationByCode(barcode);
				}

				// The field is reset only on success; a failed lookup just shows the server
				// message.
				prepareBarcodeInput();
			} else {
				if (result.message != null) {
					DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().getString(R.string.loading), hostActivity.getResources().getString(R.string.please_wait), true, false);
		}
	}
	
	/**
	 * Posts the route with the parameter list, passed as params[0] and params[1], then handles the
	 * reply by its first element, a message code.
	 */
	private class BarcodeResultTask extends AsyncTask<Object, Void, ConfigEntry> {
		@Override
		protected ConfigEntry doInBackground(Object... params) {
			String route = (String)params[0];
			@SuppressWarnings("unchecked")
			ArrayList<NameValue> restParameters = (ArrayList<NameValue>)params[1];
			NameValue[] nvParams = restParameters.toArray(new NameValue[restParameters.size()]);

			ConfigEntry result = new ConfigEntry();
			try {
				result = ApiClient.postForm(route, nvParams);
			} catch (Exception e) {
				e.printStackTrace();
				result.message = e.toString();
			}
			return result;
		}
		
		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(final ConfigEntry result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Decides whether the reader is restarted at the end. Paths whose dialog restarts it
			// on dismiss clear the flag so it is not started twice.
			boolean reload = true;

			if (result.success) {
				if (result.data != null) {
					JSONArray arrJson = (JSONArray)result.data;
					try {
						int messageCode = arrJson.getInt(0);

						if (messageCode == 0) {
							// while the camera scanner is active, go on scanning without reloading the list
							if (SalesPickingRotaDialogActivity.this.barcodeScanning) {
								SalesPickingRotaDialogActivity.this.launchBarcodeCapture();
								return;
							}
						} else if (messageCode == 11 || messageCode == 41) {
							// item details, unit infos and optionally location infos follow the message code
							if (arrJson.length() >= 3) {
								// In this reply, index 1 holds the product fields, index 2 the
								// unit array, and index 3, when present, the location array.
								JSONObject json = arrJson.getJSONObject(1);

								ProductDetails productDetails = new ProductDetails();

								if (!json.isNull("BARCODEKIND")) {
									productDetails.barcodeKind = (short)json.getInt("BARCODEKIND");
								}
								
								if (!json.isNull("BARCODETYPE")) {
									productDetails.barcodeType = (short)json.getInt("BARCODETYPE");
								}

								if (!json.isNull("LSTAMOUNT")) {
									productDetails.lstAmount = json.getDouble("LSTAMOUNT");
								}
								
								if (!json.isNull("AMOUNTISONE")) {
									productDetails.amountIsOne = json.getBoolean("AMOUNTISONE");
								}
								
								if (!json.isNull("CHECKTYPE")) {
									productDetails.checkType = json.getInt("CHECKTYPE");
								}
								
								if (!json.isNull("LOCATIONOUT")) {
									productDetails.locationOut = json.getBoolean("LOCATIONOUT");
								}
								
								if (!json.isNull("ORDERUOMREF")) {
									productDetails.orderUomRef = json.getInt("ORDERUOMREF");
								}
								
								if (!json.isNull("BARCODE")) {
									productDetails.barcode = json.getString("BARCODE");
								}

								if (!json.isNull("ITEMCODE")) {
									productDetails.itemCode = json.getString("ITEMCODE");
								}

								if (!json.isNull("ITEMNAME")) {
									productDetails.itemName = json.getString("ITEMNAME");
								}

								ArrayList<UnitCodeInfo> unitInfos = new ArrayList<UnitCodeInfo>();

								JSONArray unitArr = arrJson.getJSONArray(2);
								for (int i = 0; i < unitArr.length(); ++i) {
									JSONObject unitJson = unitArr.getJSONObject(i);
									UnitCodeInfo unitInfo = new UnitCodeInfo();

									if (!unitJson.isNull("LOGICALREF")) {
										unitInfo.logicalRef = unitJson.getInt("LOGICALREF");
									}

									if (!unitJson.isNull("CODE")) {
										unitInfo.code = unitJson.getString("CODE");
									}

									if (!unitJson.isNull("MAINUNIT")) {
										unitInfo.mainUnit = (short) unitJson.getInt("MAINUNIT");
									}

									if (!unitJson.isNull("CONVFACT1")) {
										unitInfo.convFact1 = unitJson.getDouble("CONVFACT1");
									}

									if (!unitJson.isNull("CONVFACT2")) {
										unitInfo.convFact2 = unitJson.getDouble("CONVFACT2");
									}

									if (!unitJson.isNull("ORDERUNIT")) {
										unitInfo.orderUnit = unitJson.getInt("ORDERUNIT");
									}

									if (!unitJson.isNull("DEFAULTUNIT")) {
										unitInfo.defaultUnit = unitJson.getInt("DEFAULTUNIT");
									}

									if (!unitJson.isNull("OAMOUNT")) {
										unitInfo.oAmount = unitJson.getDouble("OAMOUNT");
									}

									Parcel parcel = Parcel.obtain();
									unitInfo.writeToParcel(parcel, 0);
									parcel.recycle();
									unitInfos.add(unitInfo);
								}

								ArrayList<LocationInfo> locationInfos = new ArrayList<LocationInfo>();

								// A fourth element adds locations behind a placeholder entry with
								// logical ref -1 at index 0. That is why a size above 1 means at
								// least one real location.
								if (arrJson.length() == 4) {
									JSONArray locationArr = arrJson.getJSONArray(3);
									LocationInfo noLocation = new LocationInfo();
									noLocation.logicalRef = -1;
									noLocation.code = "Seçiniz..";
									locationInfos.add(noLocation);

									for (int i = 0; i < locationArr.length(); ++i) {
										JSONObject locationJson = locationArr.getJSONObject(i);
										LocationInfo locationInfo = new LocationInfo();

										if (!locationJson.isNull("LOGICALREF")) {
											locationInfo.logicalRef = locationJson.getInt("LOGICALREF");
										}

										if (!locationJson.isNull("CODE")) {
											locationInfo.code = locationJson.getString("CODE");
										}

										if (!locationJson.isNull("BARCODE")) {
											locationInfo.barcode = locationJson.getString("BARCODE");
										}

										if (!locationJson.isNull("AMOUNT")) {
											locationInfo.amount = locationJson.getDouble("AMOUNT");
										}

										Parcel parcel = Parcel.obtain();
										locationInfo.writeToParcel(parcel, 0);
										parcel.recycle();
										locationInfos.add(locationInfo);
									}
								}

								// Needs at least one unit, plus either a product barcode kind or a
								// lot barcode type with a list amount above 0 or a real location.
								// Example: a lot with list amount 0 and no location array leaves
								// the list empty, so size 0 fails and message_56 is shown.
								if (!unitInfos.isEmpty() && (productDetails.barcodeKind == BarcodeKind.PRODUCT || (productDetails.barcodeType == BarcodeType.LOT && (productDetails.lstAmount > 0 || locationInfos.size() > 1)))) {
									openAmountDialog(true, productDetails.lstAmount, productDetails.barcodeKind, productDetails.barcodeType, productDetails.amountIsOne, productDetails.orderUomRef, false, productDetails.checkType, productDetails.locationOut, unitInfos, locationInfos, productDetails.barcode, productDetails.itemCode, productDetails.itemName);
								} else {
									reload = false;
									DialogHelper.showTextDialogThen(hostActivity, hostActivity.getString(R.string.message_56), () -> SalesPickingRotaDialogActivity.this.restartReader());
								}
							}
						} else if (messageCode == 92) {
							// a serial or lot number is required for this item
							JSONObject json = arrJson.getJSONObject(1);
							serialLotPrompter.showSerialLot(json.getInt("ITEMREF"), json.getInt("VARIANTREF"));
						} else {
							reload = false;
							// Any other code is shown as an error; the reader restarts when that
							// dialog closes.
							DialogHelper.showResultDialogThen(hostActivity, messageCode, () -> SalesPickingRotaDialogActivity.this.restartReader());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Every successful reply is followed by a list reload, including after opening the
				// amount dialog; only the code-0 camera path returns before this.
				new RotaFillTask().execute();
			} else {
				if (result.message != null) {
					reload = false;
					DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message, () -> SalesPickingRotaDialogActivity.this.restartReader());
					barcodeEditText.setText(null);
					prepareBarcodeInput();
				}
			}

			if (reload) {
				restartReader();
			}
		}
	}
	/**
	 * Fetches the column config for listViewName. The route list loads only when at least one
	 * column was parsed, so an empty config leaves the list unfilled.
	 */
	protected class ListViewConfigTask extends AsyncTask<String, Void, app.model.Setting> {
		@Override
		protected app.model.Setting doInBackground(String... params) {
			return DesignLoader.fetchDesign(listViewName);
		}
		
		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(final app.model.Setting result) {
			listFields = DesignLoader.parseColumns(hostActivity, result);
			if (listFields.size() > 0) {
				loadRotaList();
			}
		}
	}

	/**
	 * Fetches the route rows for this document, company set and terminal, with the list name sent
	 * so the server can shape the columns.
	 */
	private class RotaFillTask extends AsyncTask<Integer, Void, ConfigEntry> {
		@Override
		protected ConfigEntry doInBackground(Integer... params) {
			ConfigEntry result = new ConfigEntry();
			try {
				result = ApiClient.postForm("order/orderrotasalespickingfill",
						new NameValue[]
								{
										new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
										new NameValue("salespickingref", Integer.toString(salesPickingRef)),
										new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
										new NameValue("listViewName", listViewName),
								});
			} catch (Exception e) {
				e.printStackTrace();
				result.message = e.toString();
			}
			return result;
		}

		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(final ConfigEntry result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result.success) {
				// The previous rows are replaced only on success; a failed fill keeps the old list
				// on screen.
				locations = new ArrayList<ItemRow>();

				if (result.data != null) {
					JSONArray arrJson = (JSONArray)result.data;
					try {
						boolean initDetail = false;

						for(int i = 0; i < arrJson.length(); i++){
							ItemRow item = new ItemRow();
							JSONObject json = arrJson.getJSONObject(i);

							if (!initDetail) {
								// The first row's JSON builds the detail panel's views once per
								// reload.
								refreshSelectedItem(listFields, json);
								initDetail = true;
							}

							if (!json.isNull("LOCATIONREF")) {
								item.locationRef = json.getInt("LOCATIONREF");
							}

							if (!json.isNull("LOCATIONCODE")) {
								item.locationCode = json.getString("LOCATIONCODE");
							}

							if (!json.isNull("ITEMREF")) {
								item.itemRef = json.getInt("ITEMREF");
							}

							if (!json.isNull("VARIANTREF")) {
								item.variantRef = json.getInt("VARIANTREF");
							}

							if (!json.isNull("ITEMCODE")) {
								item.itemCode = json.getString("ITEMCODE");
							}

							if (!json.isNull("ITEMNAME")) {
								json.getString("ITEMNAME");
							}

							if (!json.isNull("LOCAMOUNT")) {
								item.locAmount = json.getDouble("LOCAMOUNT");
							}

							if (!json.isNull("AMOUNT")) {
								item.amount = json.getDouble("AMOUNT");
							}

							if (!json.isNull("UNITCODE")) {
								json.getString("UNITCODE");
							}

							if (!json.isNull("QUEUENR")) {
								item.queueNr = json.getInt("QUEUENR");
							}

							// rowIndex is 1-based while selectedIndex is 0-based.
							item.rowIndex = i + 1;
							item.json = json;

							// Restores the selection to the row holding the previously selected
							// location code, even if its position changed.
							if (item.locationCode != null && item.locationCode.equals(selectedLocationCode)) {
								selectedIndex = i;
							}

							locations.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The detail panel is hidden when the route has no rows.
				selectedItemParentLayout.setVisibility((locations.size() > 0) ? View.VISIBLE : View.GONE);

				if (selectedIndex > (locations.size() - 1)) {
					selectedIndex = locations.size() - 1;
				}

				// A new adapter is created on every reload, so positions always refer to the
				// current rows.
				QueueNumberAdapter adapter = new QueueNumberAdapter(hostActivity, R.layout.adapter_order_rota_listview, locations, listFields);
				unitListView.setAdapter(adapter);
				updateSelectedItemView();
				// Stops the swipe spinner that onRefresh started.
				refreshLayout.setRefreshing(false);

				unitListView.setSelection(selectedIndex);
			} else {
				refreshLayout.setRefreshing(false);
				if (result.message != null) {
					DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
				}
			}
		}
	}

	/**
	 * Blocks one location of this document for this terminal, then reloads the list when the reply
	 * carries data.
	 */
	private class RotaBlockTask extends AsyncTask<String, Void, ConfigEntry> {
		@Override
		protected ConfigEntry doInBackground(String... params) {
			String locationref = params[0];

			ConfigEntry result = new ConfigEntry();
			try {
				result = ApiClient.postForm("salespicking/rotablock",
						new NameValue[]
								{
										new NameValue("salespickingref", Integer.toString(salesPickingRef)),
										new NameValue("locationref", locationref),
										new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
								});
			} catch (Exception e) {
				e.printStackTrace();
				result.message = e.toString();
			}
			return result;
		}

		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(final ConfigEntry result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result.success) {
				if (result.data != null) {
					loadRotaList();
				}
			} else {
				if (result.message != null) {
					DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
				}
			}
		}
	}

	/**
	 * Unblocks this document for this terminal, then reloads the list when the reply carries data.
	 */
	private class RotaUnblockTask extends AsyncTask<String, Void, ConfigEntry> {
		@Override
		protected ConfigEntry doInBackground(String... params) {
			ConfigEntry result = new ConfigEntry();
			try {
				result = ApiClient.postForm("salespicking/rotaunblock",
						new NameValue[]
								{
										new NameValue("salespickingref", Integer.toString(salesPickingRef)),
										new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
								});
			} catch (Exception e) {
				e.printStackTrace();
				result.message = e.toString();
			}
			return result;
		}

		@Override
		@SuppressLint("ResourceAsColor")
		protected void onPostExecute(final ConfigEntry result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result.success) {
				if (result.data != null) {
					loadRotaList();
				}
			} else {
				if (result.message != null) {
					DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
				}
			}
		}
	}
}
