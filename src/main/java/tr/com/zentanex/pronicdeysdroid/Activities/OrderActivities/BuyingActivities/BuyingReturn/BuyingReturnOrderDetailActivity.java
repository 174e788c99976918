/*
 * Drives the detail screen of a buying-return order. Each scanned barcode is sent to a server
 * check route, and the reply decides what happens next: refresh the lines, pick an item, open an
 * amount dialog or show an error. The activity extends a base class that owns the shared state
 * (listType, scanResult, selectedIndex, the feature flags, progressDialog); the overrides here set
 * that state and react to the base callbacks. A scan confirmation starts BarcodeCheckTask, which
 * posts to the main or sub route chosen by listType, parses the JSON array reply, reloads the
 * lines and usually restarts the scan listener. The sub button flips between the main and sub line
 * lists, and label printing and multi-barcode scanning are left as no-ops.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingReturn;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.BarcodeKind;
import app.orders.enums.BarcodeType;
import app.orders.enums.KeyCodes;
import app.orders.enums.ScanMode;
import app.orders.model.ConfigEntry;
import app.orders.model.LocationInfo;
import app.orders.model.OrderLine;
import app.orders.model.ProductDetails;
import app.orders.model.UnitCodeInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.R;
import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;

public class BuyingReturnOrderDetailActivity extends OrderDetailBaseActivity {    

    @Override
    protected void initData() {
        // The main list is the starting view; the sub-button listener later switches this name
        // between the main and sub list identifiers.
        listViewName = "BuyingReturnOrderDetailMainItemActivity-ListView";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
    }

    @Override
    protected void initMenuFlags() {
        super.initMenuFlags(); 
        // Runs after the base flags are set, so the ERP transfer menu flag follows whatever
        // sortEnabled holds at this point; initViews fills sortEnabled from settings.
        erpTransferEnabled = sortEnabled;
    }
    
    @Override
    protected void initState() {
        parameterRef = KeyCodes.parameterKey;
    }
  
    @Override
    protected void enableGs1128() {
        // GS1-128 handling is always off for this screen, whatever the base default is.
        gs1128Enabled = false;
    }
        
    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {        
        // The current selection supplies the order line ref that sub-list checks send; with no
        // selected row the ref falls back to 0.
        OrderLine orderLine = (OrderLine) detailListView.getItemAtPosition(selectedIndex);
        // The argument order must match the casts in doInBackground: list type, scan result, line
        // ref (boxed Integer), partial flag, location flag. Any other order throws
        // ClassCastException inside the task.
        new BarcodeCheckTask().execute(listType, scanResult, orderLine != null ? orderLine.lineRef : 0, isPartial, isLocation);        
    }
        
    @Override
    protected void onLabelConfirmed(boolean isPartial, boolean isPrint) {
        // ALIMIRETURN siparişlerinde etiket basımı gönderilmez!
    }
    
    @Override
    protected void putActivityExtras(Intent intent) {
        // The Route and RestParameters extras below carry the same route and form fields that
        // BarcodeCheckTask posts, next to the order header values.
        intent.putExtra("Caption", hostActivity.getTitle());
        intent.putExtra("Prompt", scanTitle);
        intent.putExtra("Barcode", scanResult != null ? scanResult.barcode : null);       
        intent.putExtra("Branch", branch);        
        intent.putExtra("Sourceindex", sourceIndex);               
        intent.putExtra("Stficheref", stFicheRef);
        intent.putExtra("FicheNo", ficheNo);
        intent.putExtra("moduleref", scanMode);
        intent.putExtra("ErpTransferExtensionValueEntryParam", sortEnabled);
        intent.putExtra("Clientref", clientRef);
        
        // Replaces a missing scan result with one that has an empty barcode and stores it back in
        // the field, so the parameter lines below can read its fields without null checks.
        if(scanResult == null) scanResult = new ScanResult("");
        
        OrderLine orderLine;
        
        ArrayList<NameValue> restParameters;

        // The main-list parameters mirror the main barcodecheck form, but without isLocation,
        // selectedItemref and selectedVariantref; the partial flag is read live from the checkbox.
        if(listType == ScanMode.Main) {
            restParameters = new ArrayList<NameValue>();
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef))); 
            restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
            restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
            restParameters.add(new NameValue("barcode", scanResult.barcode));
            restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
            restParameters.add(new NameValue("partialAmount", scanResult.amount));
            restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
            restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
            restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
            restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            restParameters.add(new NameValue("eanSpecode", scanResult.specode));
            restParameters.add(new NameValue("locationcode", scanResult.locationCode));
            
            intent.putExtra("Route", "buyingreturnorder/barcodecheck");           
        }
        else if(listType == ScanMode.Sub) {
            // The sub-list parameters swap locationcode for the selected order line ref, which is
            // 0 when no row is selected.
            orderLine = (OrderLine) detailListView.getItemAtPosition(selectedIndex);
            
            restParameters = new ArrayList<NameValue>();
            restParameters.add(new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef))); 
            restParameters.add(new NameValue("orderficheref", Integer.toString(orderFicheRef)));
            restParameters.add(new NameValue("stficheref", Integer.toString(stFicheRef)));
            restParameters.add(new NameValue("barcode", scanResult.barcode));
            restParameters.add(new NameValue("isPartial", Boolean.toString(partialController.isPartial())));
            restParameters.add(new NameValue("partialAmount", scanResult.amount));
            restParameters.add(new NameValue("partialUomref", scanResult.uomRef));
            restParameters.add(new NameValue("partialConvfact1", scanResult.convFact1));
            restParameters.add(new NameValue("partialConvfact2", scanResult.convFact2));
            restParameters.add(new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)));
            restParameters.add(new NameValue("eanSpecode", scanResult.specode));
            restParameters.add(new NameValue("orderlineref", Integer.toString(orderLine != null ? orderLine.lineRef :  0)));  
            
            intent.putExtra("Route", "buyingreturnorder/subbarcodecheck");  
        }
        else return;
        
        intent.putParcelableArrayListExtra("RestParameters", restParameters);
    }
    
    @Override
    protected void putMultiBarcodeExtras(Intent intent) {
        // ALIMIRETURN siparişlerinde çoklu barkod okutmaya izin verilmez!
    }

    @Override
    protected void initViews() {   
        // Each setting counts as on only when it reads exactly 1; 0 or any other value leaves that
        // feature off.
        printOnComplete = ParameterCache.getParameter(KeyCodes.printOnCompleteKey) == 1;                
        printEnabled = ParameterCache.getParameter(KeyCodes.printEnabledKey) == 1;      
        sortEnabled = ParameterCache.getParameter(KeyCodes.sortEnabledKey) == 1;                 
    }
    
    @Override
    protected void showCompleteDialog() {
        // The result dialog must be created first and shown last, because the buttons are added
        // through the shared DialogHelper.dialogBuilder in between.
        DialogHelper.prepareDialog(
            hostActivity,
            R.string.complate,
            R.string.message_2,
            R.drawable.complate);               
    
        // The print button appears only when printing is enabled. Both it and the yes button start
        // CompleteOrderTask, with true and false respectively, and then dismiss the dialog.
        if (printEnabled) {
            DialogHelper.dialogBuilder.setNeutralButton(R.string.print, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new CompleteOrderTask().execute(true);
                    dialog.dismiss();
                }
            });
        }
    
        DialogHelper.dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new CompleteOrderTask().execute(false);
                dialog.dismiss();
            }
        });

        DialogHelper.dialogBuilder.setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Abort only cancels the dialog and starts no CompleteOrderTask.
                dialog.cancel();
            }
        });
    
        DialogHelper.showPendingDialog();
    }    

    @Override
    protected void setupListeners() {
        super.setupListeners();        
        subButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selection state is cleared first, so it ends up set only when switching into the
                // sub list with a row selected.
                selectedOrderLineRef = 0;
                subItemName = "";
                // The row is read before the toggle, so it is the row selected in the list being
                // left.
                OrderLine orderLine = (OrderLine) detailListView.getItemAtPosition(selectedIndex);  
                
                // Example: from Main, pressing with a selected row whose lineRef is 42 switches to
                // Sub and records 42 and that row's item name. Pressing again switches back to
                // Main and leaves ref 0 and an empty name.
                listType = listType == ScanMode.Main ? ScanMode.Sub : ScanMode.Main;
                listViewName = listType == ScanMode.Main ? "BuyingReturnOrderDetailMainItemActivity-ListView" : "BuyingReturnOrderDetailSubItemActivity-ListView"; 
                if(orderLine != null && listType == ScanMode.Sub) {
                    selectedOrderLineRef = orderLine.lineRef;
                    subItemName = orderLine.itemName;
                }
                
                
                // The button text names the list that the next press will switch to.
                subButton.setText(listType == ScanMode.Main ? getString(R.string.sub) : 
                                  getString(R.string.main));
                reloadOrderLines();
            }
        });
    }

    /**
     * Runs one barcode check off the UI thread. onPreExecute shows a blocking progress dialog,
     * doInBackground posts the form, and onPostExecute dismisses the dialog and acts on the reply.
     */
    protected class BarcodeCheckTask extends AsyncTask<Object, Void, ConfigEntry> {

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(final ConfigEntry response) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // When set, the scan listener is restarted at the end. The default error branch and
            // the server-message warning leave it false and restart the listener from their dialog
            // callback instead.
            boolean showWarning = false;

            if (response.success) {
                if (response.data != null) {
                    JSONArray rawData = null;
                    try {
                        rawData = (JSONArray) response.data;
                        // Reply layout: element 0 is the result code and element 1 the payload.
                        // For codes 11 and 41, element 2 is the unit list and an optional element
                        // 3 is the location list.
                        int result = rawData.getInt(0);

                        switch (result) {
                            case 0:
                                final ArrayList<Integer> selectedRefs = new ArrayList<>();

                                // With sorting on and a second element present, the refs in
                                // element 1 go to the ERP transfer dialog. For example, [0,[7,9]]
                                // starts it with refs 7 and 9. scanRunning is cleared so the
                                // stop-and-return path below is skipped.
                                if (sortEnabled && rawData.length() > 1) {
                                    final JSONArray temp = rawData.getJSONArray(1);

                                    for (int j = 0; j < temp.length(); j++) {
                                        selectedRefs.add(temp.getInt(j));
                                    }
                                    if (selectedRefs.size() > 0)
                                        startErpTransferDialog(selectedRefs);

                                    scanRunning = false;
                                }

                                // If a scan is still running, it is stopped and the method returns
                                // before reloadOrderLines and the listener restart.
                                needsRefresh = true;
                                if (scanRunning) {
                                    launchBarcodeScan();
                                    return;
                                }
                                showWarning = true;
                                break;

                            case 5:
                                // Uses the activity's current scanResult field, not the scan
                                // result passed to the task.
                                openItemSelectionWithBarcode(scanResult.barcode);                            
                                showWarning = true;
                                break;

                            case 120:
                                JSONObject selectedItemJson = rawData.getJSONObject(1);
                                // ITEMREF and VARIANTREF must be present. A missing key throws
                                // JSONException; the catch below still sets the flag that restarts
                                // the listener.
                                selectOrderLine(selectedItemJson.getInt("ITEMREF"), selectedItemJson.getInt("VARIANTREF"));
                                showWarning = true;
                                break;

                            case 92:
                                final JSONObject json = rawData.getJSONObject(1);
                                // Same payload shape as the branch above, but the item and variant
                                // refs go to the barcode mode controller's item selection instead
                                // of selecting an order line.
                                barcodeModeController.selectItemVariant(json.getInt("ITEMREF"),
                                        json.getInt("VARIANTREF"));
                                showWarning = true;
                                break;

                            case 11:
                            case 41:

                                // With fewer than three elements there is no unit list, so the
                                // reply is dropped and scanning resumes.
                                if (rawData.length() < 3) {
                                    showWarning = true;
                                    break;
                                }

                                JSONObject barcodeInfo = rawData.getJSONObject(1);

                                final ProductDetails pd = new ProductDetails();
                                
                                // Each field is copied only when the key is present and non-null,
                                // so absent keys keep ProductDetails' defaults.
                                if(!barcodeInfo.isNull("BARCODEKIND")) pd.barcodeKind = (short) barcodeInfo.getInt("BARCODEKIND");
                                if(!barcodeInfo.isNull("BARCODETYPE")) pd.barcodeType = (short) barcodeInfo.getInt("BARCODETYPE");                               
                                if(!barcodeInfo.isNull("LSTAMOUNT")) pd.lstAmount =  barcodeInfo.getDouble("LSTAMOUNT");
                                if(!barcodeInfo.isNull("LWHAMOUNT")) pd.lwhAmount =  barcodeInfo.getDouble("LWHAMOUNT");
                                if(!barcodeInfo.isNull("AMOUNTISONE")) pd.amountIsOne =  barcodeInfo.getBoolean("AMOUNTISONE");
                                if(!barcodeInfo.isNull("CHECKTYPE")) pd.checkType =  barcodeInfo.getInt("CHECKTYPE");
                                if(!barcodeInfo.isNull("LOCATIONOUT")) pd.locationOut =  barcodeInfo.getBoolean("LOCATIONOUT");
                                if(!barcodeInfo.isNull("ORDERUOMREF")) pd.orderUomRef =  barcodeInfo.getInt("ORDERUOMREF");  
                                if(!barcodeInfo.isNull("BARCODE")) pd.barcode = barcodeInfo.getString("BARCODE");
                                if(!barcodeInfo.isNull("ITEMCODE")) pd.itemCode = barcodeInfo.getString("ITEMCODE");
                                if(!barcodeInfo.isNull("ITEMNAME")) pd.itemName = barcodeInfo.getString("ITEMNAME");

                                // Each unit object becomes a UnitCodeInfo, following the same rule
                                // of skipping absent or null keys.
                                JSONArray units = rawData.getJSONArray(2);
                                ArrayList<UnitCodeInfo> unitCodes = new ArrayList<UnitCodeInfo>();

                                for (int i = 0; i < units.length(); i++) {
                                    JSONObject unit = units.getJSONObject(i);

                                    UnitCodeInfo unitCode = new UnitCodeInfo();
                                    if(!unit.isNull("LOGICALREF")) unitCode.logicalRef = unit.getInt("LOGICALREF");
                                    if(!unit.isNull("CODE")) unitCode.code = unit.getString("CODE");
                                    if(!unit.isNull("MAINUNIT")) unitCode.mainUnit= (short)unit.getInt("MAINUNIT");
                                    if(!unit.isNull("CONVFACT1")) unitCode.convFact1 = unit.getDouble("CONVFACT1");

                                    if(!unit.isNull("CONVFACT2")) unitCode.convFact2 = unit.getDouble("CONVFACT2");
                                    if(!unit.isNull("ORDERUNIT")) unitCode.orderUnit = unit.getInt("ORDERUNIT");
                                    if(!unit.isNull("DEFAULTUNIT")) unitCode.defaultUnit = unit.getInt("DEFAULTUNIT");
                                    if(!unit.isNull("OAMOUNT")) unitCode.oAmount = unit.getDouble("OAMOUNT");
                                    
                                    android.os.Parcel parcel = android.os.Parcel.obtain();
                                    unitCode.writeToParcel(parcel, 0);
                                    parcel.recycle();
                                    unitCodes.add(unitCode);
                                }

                                ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
                                // Locations exist only when the reply has exactly four elements.
                                // The list then starts with a placeholder row whose logicalRef is
                                // -1, so size() > 1 means at least one real location.
                                if(rawData.length() == 4) {
                                    // locations
                                    JSONArray locationArray = rawData.getJSONArray(3);
                                    // add empty row..
                                    LocationInfo empty = new LocationInfo();
                                    empty.logicalRef = -1;
                                    empty.code = "Seçiniz..";
                                    locations.add(empty);
                                    for(int i =0; i < locationArray.length(); i++) {
                                        JSONObject location = locationArray.getJSONObject(i);
                                        LocationInfo loc = new LocationInfo();
                                        if(!location.isNull("LOGICALREF")) loc.logicalRef = location.getInt("LOGICALREF");
                                        if(!location.isNull("CODE")) loc.code = location.getString("CODE");   
                                        if(!location.isNull("BARCODE")) loc.barcode = location.getString("BARCODE");  
                                        if(!location.isNull("AMOUNT")) loc.amount = location.getDouble("AMOUNT");        
                                        android.os.Parcel parcel = android.os.Parcel.obtain();
                                        loc.writeToParcel(parcel, 0);
                                        parcel.recycle();
                                        locations.add(loc);
                                    }                                    
                                }   

                                // The amount dialog opens only when there is at least one unit and
                                // one of these holds: a price-tag barcode; the partial checkbox on
                                // with a positive list amount; or an amount-based barcode with a
                                // positive list amount or a real location. Example: amount-based,
                                // lstAmount 0 and two locations gives size 3 and opens the dialog;
                                // the same reply without a location array shows message_56.
                                if (!unitCodes.isEmpty() &&
                                        ((pd.barcodeKind == BarcodeKind.PRICE_TAG ||         
                                          partialController.isPartial() && pd.lstAmount > 0) ||
                                         (pd.barcodeType == BarcodeType.AMOUNT_BASED && (pd.lstAmount > 0 || locations.size() > 1)))) {
                                   
                                     // Hands over the parsed details, the unit and location lists,
                                     // and the printOnComplete setting read in initViews.
                                     openAmountDialog(true, pd.lstAmount,
                                            pd.lwhAmount,
                                            pd.barcodeKind,
                                            pd.barcodeType,
                                            pd.amountIsOne,
                                            pd.orderUomRef,   
                                            printOnComplete,
                                            pd.checkType,
                                            pd.locationOut,                      
                                            unitCodes, locations, 
                                            pd.barcode,
                                            pd.itemCode,
                                            pd.itemName
                                            );
                                } else {
                                    // The error dialog restarts the listener from its callback,
                                    // so showWarning is left unset here.
                                    DialogHelper.showTextDialogThen(hostActivity,
                                            hostActivity.getString(R.string.message_56),
                                            () -> startScanListener());
                                    break;
                                }
                                showWarning = true;
                                break;
                                
                            default:
                                // Any code not listed shows the numeric error and restarts the
                                // listener only from the dialog callback. No break is needed
                                // because this is the last label.
                                DialogHelper.showResultDialogThen(hostActivity, result, () -> startScanListener());

                        }
                    } catch (JSONException ex) {
                        showWarning = true;
                        ex.printStackTrace();
                    }
                } else {
                    showWarning = true;
                }
            } else {
                // For a failed reply, a server message is shown as a warning whose callback
                // restarts scanning; with no message, scanning restarts straight away.
                if (response.message != null) {
                    DialogHelper.showMessageWithAction(
                        hostActivity,
                        R.string.warning,
                        response.message,
                        () -> startScanListener());
                } else {
                    showWarning = true;
                }
            }
            // Every branch reaches this line except the running-scan return in case 0, so the
            // lines are refreshed after each check.
            reloadOrderLines();
            if(showWarning) startScanListener();
        }

        @Override
        protected ConfigEntry doInBackground(Object... params) {
            // These casts depend on the argument order used in onScanConfirmed.
            ScanMode listType = (ScanMode) params[0];
            ScanResult scanResult = (ScanResult) params[1];
            int orderLineRef = (Integer) params[2];
            boolean isPartialDelivery = (Boolean) params[3];
            // The fifth argument is the location flag. Only the main route sends it, as
            // isLocation.
            boolean isSortingSorted = (Boolean) params[4]; // !!! IS_LOCATION
            
            // Stays as this default ConfigEntry if the list type matches neither route or the
            // request throws, so onPostExecute always receives a non-null response.
            ConfigEntry result = new ConfigEntry();
            
                    
            try {
                if (listType == ScanMode.Main) {
                    // The main route sends the location flag, the location code and the chosen
                    // item and variant refs. A missing ref is sent as the text "null" rather than
                    // being left out.
                    result = ApiClient.postForm("buyingreturnorder/barcodecheck",
                                                new NameValue[] {
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                    new NameValue("stficheref", Integer.toString(stFicheRef)),
                                    new NameValue("barcode", scanResult.barcode),
                                    new NameValue("isPartial", Boolean.toString(isPartialDelivery)),
                                    new NameValue("partialAmount", scanResult.amount),
                                    new NameValue("partialUomref", scanResult.uomRef),
                                    new NameValue("partialConvfact1", scanResult.convFact1),
                                    new NameValue("partialConvfact2", scanResult.convFact2),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                    new NameValue("eanSpecode", scanResult.specode),
                                    new NameValue("isLocation", Boolean.toString(isSortingSorted)),
                                    new NameValue("locationcode", scanResult.locationCode),
                                    new NameValue("selectedItemref", scanResult.itemRef == null ? "null" : Integer.toString(scanResult.itemRef)),
                                    new NameValue("selectedVariantref", scanResult.variantRef == null ? "null" : Integer.toString(scanResult.variantRef))
                                    
                                });
                }
                else if (listType == ScanMode.Sub) {
                    // The sub route sends the order line ref passed from onScanConfirmed in place
                    // of the location and item fields.
                    result = ApiClient.postForm("buyingreturnorder/subbarcodecheck",
                                                new NameValue[] {
                                    new NameValue("lgsetref", Integer.toString(AppSettings.lgSetRef)),
                                    new NameValue("orderficheref", Integer.toString(orderFicheRef)),
                                    new NameValue("stficheref", Integer.toString(stFicheRef)),
                                    new NameValue("barcode", scanResult.barcode),
                                    new NameValue("isPartial", Boolean.toString(isPartialDelivery)),
                                    new NameValue("partialAmount", scanResult.amount),
                                    new NameValue("partialUomref", scanResult.uomRef),
                                    new NameValue("partialConvfact1", scanResult.convFact1),
                                    new NameValue("partialConvfact2", scanResult.convFact2),
                                    new NameValue("terminalref", Integer.toString(OrderSelectionState.terminalRef)),
                                    new NameValue("eanSpecode", scanResult.specode),
                                    new NameValue("orderlineref", Integer.toString(orderLineRef))
                                });
                }
            } 
            catch (Exception ex) {
                // A failure is logged and its text is set as the message of the default result
                // returned to onPostExecute.
                ex.printStackTrace();
                result.message = ex.toString();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows an indeterminate dialog that the user cannot cancel and stores it in the
            // shared progressDialog field, which onPostExecute dismisses.
            progressDialog = ProgressDialog.show(hostActivity, hostActivity.getResources().
                                             getString(R.string.loading), hostActivity.getResources().
                                             getString(R.string.please_wait), true, false);
        }
    }    
}
