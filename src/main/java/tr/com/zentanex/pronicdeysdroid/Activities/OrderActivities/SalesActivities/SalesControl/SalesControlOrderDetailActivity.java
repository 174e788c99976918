/*
 * A sales-control order detail screen that loads the order's lines from the server, checks scanned
 * barcodes against the order, and completes the order with a status update. A confirmed scan goes
 * to onScanConfirmed, which starts either the packet or the regular barcode check task. That
 * task's onPostExecute acts on the server's result code, calls reloadOrderLines to refill the list
 * through OrderDetailFillTask, and then restarts the scan listener, either at once or from a
 * dialog's callback. Every task shows the shared progressDialog in onPreExecute, posts a form
 * through ApiClient in doInBackground, and dismisses the dialog on the UI thread before reading
 * the result.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesControl;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import app.adapters.JsonDetailAdapter;
import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeMode;
import app.orders.enums.KeyCodes;
import app.orders.enums.OrderStatus;
import app.orders.enums.ResultCodes;
import app.orders.enums.ScanMode;
import app.orders.model.BarcodeResult;
import app.orders.model.ConfigEntry;
import app.orders.model.OrderLine;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

/**
 * Fills in the base detail activity's hooks for sales control, so most screen behaviour comes from
 * OrderDetailBaseActivity and this class supplies the server routes and result handling.
 */
public class SalesControlOrderDetailActivity extends OrderDetailBaseActivity {

	protected class OrderDetailFillTask extends AsyncTask<Object, Void, ConfigEntry> {
		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(ConfigEntry result) {
			// A second task started while one is running replaces progressDialog, so only the
			// latest dialog is dismissed here.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result.success) {
				// Each successful fill builds a fresh list, so lines from an earlier load never
				// carry over.
				orderLines = new ArrayList<OrderLine>();
				if (result.data != null) {
					JSONArray data = (JSONArray) result.data;
					try {
						for (int i = 0; i < data.length(); i++) {
							OrderLine orderLine = new OrderLine();
							JSONObject line = data.getJSONObject(i);
							// A key that is missing or JSON null leaves that OrderLine field at
							// its default instead of throwing.
							if (!line.isNull("ORDERLINEREF")) {
								orderLine.orderLineRef = line.getInt("ORDERLINEREF");
							}
							if (!line.isNull("ITEMREF")) {
								orderLine.itemRef = line.getInt("ITEMREF");
							}
							if (!line.isNull("VARIANTREF")) {
								orderLine.variantRef = line.getInt("VARIANTREF");
							}
							if (!line.isNull("CODE")) {
								orderLine.code = line.getString("CODE");
							}
							// The full row object is kept on the line next to the four parsed
							// fields.
							orderLine.json = line;
							orderLines.add(orderLine);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The list is rebuilt, so any earlier selection position no longer points at a
				// valid row and is cleared.
				selectedIndex = -1;
				JsonDetailAdapter adapter = new JsonDetailAdapter(hostActivity, R.layout.adapter_order_listview,
						orderLines, listViewSettings);
				detailListView.setAdapter(adapter);
				refreshLayout.setRefreshing(false);
				selectPendingOrderLine();
				hideKeyboard();
				// Cleared only after a successful fill, so a failed load leaves the flag as it
				// was.
				needsRefresh = false;
			} else {
				refreshLayout.setRefreshing(false);
				if (result.message != null) {
					DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
				}
			}
		}

		@Override
		protected ConfigEntry doInBackground(Object... params) {
			ConfigEntry configEntry = new ConfigEntry();
			try {
				// If the post throws, its text is set as the entry's message, which
				// onPostExecute shows.
				configEntry = ApiClient.postForm("order/detailfill",
						new NameValue[] { new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
								new NameValue("orderficheref", Integer.toString(orderFicheRef)),
								new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
								new NameValue("reccount", Integer.toString((showAllItems) ? 0 : AppSettings.pageSize)),
								new NameValue("listViewName", listViewName) });
			} catch (Exception ex) {
				ex.printStackTrace();
				configEntry.message = ex.toString();
			}
			return configEntry;
		}

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is indeterminate and not cancelable, so the user cannot dismiss it while
			// the request is running.
			progressDialog = ProgressDialog.show(hostActivity,
					hostActivity.getResources().getString(R.string.loading),
					hostActivity.getResources().getString(R.string.please_wait), true, false);
		}
	}

	protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(ConfigEntry result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Stays true unless a dialog is shown; in that case the dialog's callback restarts the
			// listener instead, so scanning does not resume behind an open dialog.
			boolean startScan = true;

			if (result.success) {
				if (result.data != null) {
					JSONArray data = (JSONArray) result.data;
					try {
						// Element 0 of the data array is the result code; some codes read a second
						// element at index 1.
						int resultCode = data.getInt(0);
						if (resultCode == 0) {
							needsRefresh = true;
							// With a scan running, a success stops the scan and returns early,
							// skipping the reload and the listener restart below; needsRefresh is
							// left set to record the change.
							if (scanRunning) {
								launchBarcodeScan();
								return;
							}
						} else if (resultCode == 5) {
							// Uses the activity's scanResult field, not the task parameter, to
							// open item selection with that barcode.
							openItemSelectionWithBarcode(scanResult.barcode);
						} else if (resultCode == 92) {
							JSONObject jsonObject = data.getJSONObject(1);
							// Element 1 holds ITEMREF and VARIANTREF. For example, [92,
							// {"ITEMREF":10,"VARIANTREF":3}] selects item 10, variant 3 through
							// the barcode mode controller.
							barcodeModeController.selectItemVariant(jsonObject.getInt("ITEMREF"), jsonObject.getInt("VARIANTREF"));
						} else if (resultCode == 120) {
							JSONObject jsonObject = data.getJSONObject(1);
							// The same two refs select the matching order line in the list instead
							// of an item variant.
							keepOrderLineSelected(jsonObject.getInt("ITEMREF"), jsonObject.getInt("VARIANTREF"));
						} else {
							// Any other code shows the error dialog for that code, and dismissing
							// it restarts the scan listener.
							startScan = false;
							DialogHelper.showResultDialogThen(hostActivity, resultCode,
									() -> startScanListener());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (result.message != null) {
					startScan = false;
					DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message,
							() -> startScanListener());
				}
			}
			// Runs after every outcome except the early return above, so the list reflects
			// whatever the server changed.
			reloadOrderLines();
			if (startScan) {
				startScanListener();
			}
		}

		@Override
		protected ConfigEntry doInBackground(Object... params) {

			// The ScanResult passed to execute; a null item or variant ref is sent as the literal
			// text "null".
			ScanResult scanResult = (ScanResult) params[0];

			ConfigEntry configEntry = new ConfigEntry();
			try {
				configEntry = ApiClient.postForm("salescontrolorder/barcodecheck",
						new NameValue[] { new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
								new NameValue("orderficheref", Integer.toString(orderFicheRef)),
								new NameValue("barcode", scanResult.barcode),
								new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
								new NameValue("selectedItemref", (scanResult.itemRef == null) ? "null" : Integer.toString(scanResult.itemRef)), 
								new NameValue("selectedVariantref", (scanResult.variantRef == null) ? "null" : Integer.toString(scanResult.variantRef))});								 
			} catch (Exception ex) {
				ex.printStackTrace();
				configEntry.message = ex.toString();
			}
			return configEntry;
		}

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(hostActivity,
					hostActivity.getResources().getString(R.string.loading),
					hostActivity.getResources().getString(R.string.please_wait), true, false);
		}
	}

	protected class PacketBarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(ConfigEntry result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			boolean startScan = true;

			if (result.success) {
				ArrayList<BarcodeResult> barcodeResults = new ArrayList<BarcodeResult>();
				if (result.data != null) {
					JSONArray data = (JSONArray) result.data;
					try {
						int resultCode = data.getInt(0);
						if (resultCode == 0) {
							needsRefresh = true;
							if (scanRunning) {
								launchBarcodeScan();
								return;
							}
						} else if (resultCode == 80) {
							// Code 80 is acted on only when the array has exactly two elements. If
							// it has any other length, no errors are shown but scanning still
							// restarts.
							if (data.length() == 2) {
								JSONArray jsonArray = data.getJSONArray(1);
								// Each element needs BARCODE and RESULT. For example, [80,
								// [{"BARCODE":"PK1","RESULT":4}]] yields one BarcodeResult that is
								// shown next to the scanned barcode.
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									BarcodeResult barcodeResult = new BarcodeResult();
									barcodeResult.barcode = jsonObject.getString("BARCODE");
									barcodeResult.result = jsonObject.getInt("RESULT");
									barcodeResults.add(barcodeResult);
								}
								showBarcodeErrors(barcodeResults, scanResult.barcode);
							}
						} else {
							startScan = false;
							DialogHelper.showResultDialogThen(hostActivity, resultCode,
									() -> startScanListener());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (result.message != null) {
					startScan = false;
					DialogHelper.showMessageWithAction(hostActivity, R.string.warning, result.message,
							() -> startScanListener());
				}
			}
			reloadOrderLines();
			if (startScan) {
				startScanListener();
			}
		}

		@Override
		protected ConfigEntry doInBackground(Object... params) {

			ScanResult scanResult = (ScanResult) params[0];

			ConfigEntry configEntry = new ConfigEntry();
			try {
				// Repeats the routing test from onScanConfirmed, so a task started there always
				// posts. If the test fails, the empty ConfigEntry is returned without a request.
				if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL")
						|| barcodeModeController.getMode() == BarcodeMode.Packet) {
					configEntry = ApiClient.postForm("salescontrolorder/packetbarcodecheck",
							new NameValue[] { new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
									new NameValue("orderficheref", Integer.toString(orderFicheRef)),
									new NameValue("barcode", scanResult.barcode),
									new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)) });
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				configEntry.message = ex.toString();
			}
			return configEntry;
		}

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(hostActivity,
					hostActivity.getResources().getString(R.string.loading),
					hostActivity.getResources().getString(R.string.please_wait), true, false);
		}
	}

	protected class StatusUpdateTask extends AsyncTask<Object, Void, ConfigEntry> {

		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(ConfigEntry result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result.success) {
				if (result.data != null) {
					// Here the data is a single value whose text is parsed as the result code, not
					// an array as in the other tasks.
					int resultCode = Integer.parseInt(result.data.toString());
					if (resultCode == 0) {
						// A 0 result reports okResult with the host intent to the calling activity
						// and closes this screen.
						setResult(ResultCodes.okResult, hostActivity.getIntent());
						finish();
					} else {
						DialogHelper.showResultDialog(hostActivity, resultCode);
					}
				}
			} else {
				if (result.message != null) {
					DialogHelper.showMessage(hostActivity, R.string.warning, result.message);
				}
			}
		}

		@Override
		protected ConfigEntry doInBackground(Object... params) {

			// Unboxes the Boolean passed to execute by the complete dialog's buttons, which
			// decides whether the server is asked to print.
			boolean print = (boolean) params[0];

			ConfigEntry configEntry = new ConfigEntry();
			try {
				configEntry = ApiClient.postForm("salescontrolorder/statusupdate",
						new NameValue[] { new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
								new NameValue("orderficheref", Integer.toString(orderFicheRef)),
								new NameValue("status", Integer.toString(OrderStatus.code)),
								new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)), new NameValue("print", Boolean.toString(print)) });
			} catch (Exception ex) {
				ex.printStackTrace();
				configEntry.message = ex.toString();
			}
			return configEntry;
		}

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(hostActivity,
					hostActivity.getResources().getString(R.string.loading),
					hostActivity.getResources().getString(R.string.please_wait), true, false);
		}
	}

	@Override
	protected void initViews() {
		printOnComplete = false;
		// Printing is offered only when the salesControlPrint setting equals 1; any other value
		// disables the print button.
		printEnabled = ParameterCache.getParameter(KeyCodes.salesControlPrint) == 1;
	}

	@Override
	protected void initData() {
		listViewName = "SalesControlOrderDetailActivity-ListView";
	}

	@Override
	protected void initState() {
		parameterRef = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hides the complete, partial and cancel controls; these calls run before super.onCreate.
		setCompleteVisibility(View.GONE);
		setPartialVisibility(View.GONE);
		setCancelVisibility(View.GONE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_order_detail, menu);
		// Inflates the shared order detail menu and then removes the entries this screen does not
		// offer.
		menu.removeItem(R.id.multiBarcodeMenuItem);
		menu.removeItem(R.id.enterDispatchNoMenuItem);
		menu.removeItem(R.id.warehouseAmountMenuItem);
		menu.removeItem(R.id.locationAmountMenuItem);
		menu.removeItem(R.id.unitTotalsMenuItem);
		menu.removeItem(R.id.priceTotalsMenuItem);
		menu.removeItem(R.id.orderRotaMenuItem);
		menu.removeItem(R.id.orderRotaByFefoFifoMenuItem);
		menu.removeItem(R.id.orderRotaForReservedBarcodes);
		menu.removeItem(R.id.itemLocationsListMenuItem);
		menu.removeItem(R.id.erpTransferExtensionDialogListMenuItem);
		return true;
	}

	@Override
	protected void showCompleteDialog() {
		// Builds the dialog through DialogHelper's shared button holder, so the buttons must be
		// added after showIconDialog and before show.
		DialogHelper.prepareDialog(hostActivity, R.string.complate, R.string.message_2, R.drawable.complate);

		// The print button appears only when printEnabled is true. It sends the status update with
		// print set to true, while Yes sends it with false.
		if (printEnabled) {
			DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new StatusUpdateTask().execute(true);
					dialog.dismiss();
				}
			});
		}

		DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new StatusUpdateTask().execute(false);
				dialog.dismiss();
			}
		});
		DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Abort cancels the dialog without sending anything to the server.
				dialog.cancel();
			}
		});

		DialogHelper.showPendingDialog();
	}

	@Override
	protected void reloadOrderLines() {
		updateTitle();
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once.
		new OrderDetailFillTask().execute();
	}

	// Packet barcodes (PK/PL prefix or packet mode) are checked by a separate route
	@Override
	protected void onScanConfirmed(boolean barcodeScan, boolean qrScan) {
		// A barcode starting with "PK" or "PL", or any scan while the barcode mode is Packet, goes
		// to the packet route. For example, "PL123" goes to the packet route in any mode.
		if (scanResult.barcode.startsWith("PK") || scanResult.barcode.startsWith("PL")
				|| barcodeModeController.getMode() == BarcodeMode.Packet) {
			new PacketBarcodeCheckTask().execute(scanResult);
		} else {
			new BarcodeCheckTask().execute(scanResult);
		}
	}

	@Override
	protected void onLabelConfirmed(boolean manuelEntry, boolean labelEntry) {

	}

	@Override
	protected void deleteBarcode(String position) {
		// The position string is routed by the same prefix and mode rule as scans: packet entries
		// go to PacketBarcodeDeleteTask, and all others to the base implementation.
		if (position.startsWith("PK") || position.startsWith("PL")
				|| barcodeModeController.getMode() == BarcodeMode.Packet) {
			new PacketBarcodeDeleteTask().execute(position);
		} else {
			super.deleteBarcode(position);
		}
	}

	@Override
	protected void putActivityExtras(Intent activityIntent) {
		activityIntent.putExtra("Caption", hostActivity.getTitle());
		activityIntent.putExtra("Prompt", scanTitle);
		// Set before the null replacement below, so the Barcode extra is null when nothing has
		// been scanned.
		activityIntent.putExtra("Barcode", (scanResult != null) ? scanResult.barcode : null);
		activityIntent.putExtra("Branch", branch);
		activityIntent.putExtra("Sourceindex", sourceIndex);
		activityIntent.putExtra("Clientref", clientRef);
		ArrayList<NameValue> restParameters = new ArrayList<NameValue>();
		if (scanResult == null) {
			// Gives the parameter lines below a ScanResult to read fields from when no scan exists
			// yet.
			scanResult = new ScanResult("");
		}
		// Only the Main and Sub list types set a route and parameters; for any other type the
		// intent carries only the common extras above.
		if (listType == ScanMode.Main) {
			restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
			restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
			restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
			restParameters.add(new NameValue("clientref", Integer.toString(clientRef)));
			restParameters.add(new NameValue("barcode", scanResult.barcode));
			restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
			restParameters.add(new NameValue("partialAmount", scanResult.amount));
			restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
			restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
			restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
			restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
			restParameters.add(new NameValue("eanSpecode", scanResult.specode));
			restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
			activityIntent.putExtra("Route", "salescontrolorder/barcodecheck");
			// The parameters are passed as a parcelable list, so NameValue must be Parcelable for
			// this call to compile.
			activityIntent.putParcelableArrayListExtra("RestParameters", restParameters);
		} else if (listType == ScanMode.Sub) {
			// After a reload selectedIndex is -1, and AdapterView.getItemAtPosition returns null
			// for a negative position, so orderlineref is sent as 0 in that case.
			OrderLine orderLine = (OrderLine) detailListView.getItemAtPosition(selectedIndex);
			restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)));
			restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
			restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
			restParameters.add(new NameValue("clientref", Integer.toString(clientRef)));
			restParameters.add(new NameValue("barcode", scanResult.barcode));
			restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
			restParameters.add(new NameValue("partialAmount", scanResult.amount));
			restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
			restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
			restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
			restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
			restParameters.add(new NameValue("eanSpecode", scanResult.specode));
			restParameters.add(new NameValue("packetunlink", Boolean.toString(true)));
			restParameters.add(new NameValue("orderlineref", Integer.toString((orderLine != null) ? orderLine.orderLineRef : 0)));
			// Sub mode posts to the sub-barcode route with the same parameters as Main plus the
			// selected line's orderlineref.
			activityIntent.putExtra("Route", "salescontrolorder/subbarcodecheck");
			activityIntent.putParcelableArrayListExtra("RestParameters", restParameters);
		}
	}

	@Override
	protected void putMultiBarcodeExtras(Intent activityIntent) {

	}
}
