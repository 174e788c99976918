/*
 * Shows the picking route of one stock fiche as a refreshable list of location and item rows, and
 * drives picking by barcode scans. A server call fills `items` and the list adapter, and the first
 * row plus a downloaded column design fill the selected-item panel. Scans come from the hardware
 * scanner listener, the Enter key in the barcode field, or the camera capture result, and each one
 * goes through handleBarcode. In location mode handleBarcode looks up a location to move the
 * selection; otherwise it posts the barcode to the route from the intent, and the reply may open
 * an amount dialog or an extension screen. Amount results re-post the same shared parameter list,
 * and the first list load waits until the column design arrives.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.orders.model.LocationInfo;
import app.model.Invoice;
import app.orders.model.ItemRow;
import app.model.Setting;
import app.model.Tax;
import app.orders.model.UnitCodeInfo;

import app.constants.RequestCodes;
import app.constants.ResultCodes;
import app.constants.ResultCodes2;
import app.constants.ScanMode;
import app.constants.ShortMode;
import app.constants.ShortStatus;

import app.orders.adapter.QueueAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.zentanex.pronicdeysdroid.Common.ApiClient;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeCaptureActivity;
import tr.com.zentanex.pronicdeysdroid.Common.BarcodeParser;
import tr.com.zentanex.pronicdeysdroid.Common.DesignLoader;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.FormBuilder;
import tr.com.zentanex.pronicdeysdroid.Common.NameValuePair;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;
import tr.com.zentanex.pronicdeysdroid.R;

/**
 * Screen state lives in fields shared by the view callbacks and the AsyncTask subclasses;
 * onPostExecute runs on the main thread, so the tasks update these fields and views directly.
 */
public class OrderRotaDialogActivity extends AppCompatActivity
{
    // region Değişkenler

    private InputMethodManager imm;
    /**
     * Holds this activity; the inner tasks and dialog helpers use it as their context.
     */
    private Activity activity;
    /**
     * Defaults to 0 when the extra is missing; it is sent as "stficheref" in the list, block and
     * unblock requests and passed on to child screens.
     */
    private int ficheRef;
    private String ficheNo;
    /**
     * Server path that RotaTask posts to; when it is null, handleBarcode posts nothing and only
     * restarts the scanner.
     */
    private String route;
    /**
     * One mutable list shared by the scan path and the amount-dialog path: each overwrites values
     * by name and then posts the whole list, so only names already present are ever sent.
     */
    private ArrayList<NameValuePair> restParameters;
    private Button backButton, readModeButton;
    private ListView unitTotalListView;
    private SwipeRefreshLayout refreshLayout;
    private EditText barcodeEditText;
    private Button barcodeCheckButton;
    private LinearLayout selectedItemParentLayout, selectedItemLayout;
    private ToggleButton sortButton;
    /**
     * Index into the list and into `items`; set by taps, location matches and reloads, and clamped
     * after each reload, where an empty list leaves it at -1.
     */
    private int selectedIndex;
    private TextView readModeTextView;
    protected ReadModeController readModeController;
    private IntentIntegrator barcodeCapture;
    protected SerialLotCallback serialLotCallback;
    /**
     * gs1Enabled is true only when the GS1 parameter is 1 and GS1 was requested; scannerActive
     * keeps the camera capture loop going after each successful post.
     */
    private boolean gs1Enabled,scannerActive;
    private ProgressDialog progressDialog;
    /**
     * Null until the first successful list load, which selectItemByBarcode checks; replaced with a
     * new list on each successful load.
     */
    protected ArrayList<ItemRow> items;
    private int moduleRef;
    /**
     * When true, a success reply that carries line refs opens the extension screen instead of
     * continuing the camera loop.
     */
    private boolean erpTransferExtensionValueEntry;
    private String barcode;
    /**
     * Written by LocationInfoTask and read by selectItemByBarcode to choose the row that a
     * location scan points to.
     */
    protected LocationInfo selectedLocation;
    private boolean locationOutEnabled;
    /**
     * Codes of the currently selected row, kept so that a reload can select the same location and
     * item row again.
     */
    private String  locationCode,itemCode;
    /**
     * One key used both to download the column design and as the "listViewName" value in the list
     * request.
     */
    protected String listViewName;
    /**
     * Column design from LoadSettingsTask; it drives the selected-item panel and the adapter's row
     * layout.
     */
    protected ArrayList<Invoice> selectedItemFields;

    // endregion

    // region Kitaplıkların ve Ekranın İlk Ayarları

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_rota_dialog);

        activity = this;

        // Must run before prepareBarcodeInput, which uses the input method manager set here.
        initHelpers();
        initListViewName();
        // Extras are read before the title is built, because the title uses ficheNo.
        readIntentExtras();
        // Views are bound before initReadMode and setListeners, both of which touch these views.
        bindViews();
        initReadMode();
        setListeners();

        // Joins the screen label and the fiche number with " - "; trim only strips outer
        // whitespace, and a null ficheNo is formatted as "null".
        setTitle(String.format("%1$s - %2$s", getString(R.string.order_rota), ficheNo).trim());

        prepareBarcodeInput ();

        // Starts the design download; the first item list load is triggered from its result.
        loadListViewSettings();
    }

    // region Menü

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the block and unblock items handled in onOptionsItemSelected.
        getMenuInflater().inflate ( R.menu.menu_order_rota, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Block acts on the selected row and unblock on the whole fiche; in both cases the
        // superclass result is returned.
        if (id == R.id.blockMenuItem)
           blockLocation();
		else if (id == R.id.unblockMenuItem)
           unblockLocations();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the locationRef of the row at selectedIndex; getItemAtPosition gives null when there
     * is no adapter or the index is negative, and then nothing is sent.
     */
    private void blockLocation ()
    {
        // Seçilen kalemin raf miktarının bloke edilmesi
        ItemRow item = (ItemRow)unitTotalListView.getItemAtPosition(selectedIndex);
        if(     item!=null)
            new BlockLocationTask().execute(Integer.toString( item.locationRef ));
    }

    /**
     * Unblocks every location of this fiche for this terminal; no row selection is needed.
     */
    private void unblockLocations ()
    {
        new UnblockTask().execute();
    }

    // endregion

    @Override
    protected void onPause ()
    {
        // The hardware scanner is stopped while the screen is paused, and onResume installs its
        // listener again.
        super.onPause();

        AppSettings.scanner.stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hardware scans are routed to onScanned for as long as the screen is in the foreground.
        AppSettings.scanner.setListener(this::onScanned);

        // Despite its name, hideProgress restarts the hardware scanner, so scanning resumes
        // whenever the screen returns.
        hideProgress ();
    }

    /**
     * Resets the barcode field to scanner mode before handling the scan, so any open keyboard is
     * hidden.
     */
    private void onScanned (String code)
    {
        prepareBarcodeInput ();
        handleBarcode(code);
    }

    /**
     * The callback is created here, before any server reply can ask for serial or lot input.
     */
    private void initHelpers ()
    {
        serialLotCallback = new SerialLotCallback();

        imm = (InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE );
    }

    private void initListViewName() {
        // Fixed key; changing it changes both the design that is fetched and the list request.
        listViewName = "OrderRotaDialogActivity-ListView";
    }

    /**
     * Missing int extras default to 0 and missing strings or lists to null; only the ERP flag has
     * an explicit false default.
     */
    private void readIntentExtras ()
    {
        Intent i = getIntent ();
        ficheRef = i.getIntExtra ( "Stficheref", 0 );
        ficheNo = i.getStringExtra ( "Ficheno" );
        route = i.getStringExtra ( "Route" );
        // May be null if the caller sent no list, in which case the scan loop in handleBarcode
        // cannot iterate it.
        restParameters = i.getParcelableArrayListExtra ( "RestParameters" );
        moduleRef = i.getIntExtra ( "Moduleref", 0 );
        erpTransferExtensionValueEntry = i.getBooleanExtra("ErpTransferExtensionValueEntryParam", false );
    }

    private void bindViews()
    {
        backButton = findViewById(R.id.backButton);
        readModeButton = findViewById ( R.id.readModeButton );
        unitTotalListView = findViewById ( R.id.unitTotalListView );
        refreshLayout = findViewById ( R.id.refreshLayout );
        barcodeEditText = findViewById ( R.id.barcodeEditText );
        selectedItemParentLayout = findViewById ( R.id.selectedItemParentLayout );
        selectedItemLayout = findViewById ( R.id.selectedItemLayout );
        sortButton = findViewById ( R.id.sortButton );
        barcodeCheckButton = findViewById ( R.id.barcodeCheckButton );
        readModeTextView = findViewById ( R.id.readModeTextView );
    }

    /**
     * TYPE_NULL keeps the soft keyboard away, selecting all text lets the next scanner input
     * replace it, and focus returns to the field for keyboard-wedge scanners.
     */
    private void prepareBarcodeInput()
    {
        barcodeEditText.setInputType ( InputType.TYPE_NULL );
        imm.hideSoftInputFromWindow ( barcodeEditText.getWindowToken(), 0 );
        barcodeEditText.setSelection ( 0, barcodeEditText.getText ().length () );
        barcodeEditText.requestFocus();
    }

    /**
     * The controller starts in barcode mode; GS1 is requested here but setGs1Mode enables it only
     * if the parameter allows.
     */
    private void initReadMode()
    {
        readModeController = new ReadModeController ();
        barcodeEditText.setInputType ( InputType.TYPE_NULL );

        setGs1Mode ( true );

        barcodeCheckButton.setVisibility ( View.GONE);
    }

    /**
     * Holds the scan mode and keeps the mode label in step with it; toggling swaps Barcode and
     * LocationBarcode, and any other mode is left unchanged.
     */
    private class ReadModeController
    {
        private ScanMode mode;

        public ReadModeController() {
            // Starting in barcode mode also sets the label, so readModeTextView must already be
            // bound.
            setBarcodeMode();
        }

        public void toggleReadMode ()
        {
            if ( mode==ScanMode.Barcode )
                setLocationBarcodeMode ( );
            else if ( mode==ScanMode.LocationBarcode )
                setBarcodeMode ( );
        }

        public ScanMode getReadMode()
        {
            return mode;
        }

        public void setBarcodeMode ( )
        {
            mode = ScanMode.Barcode;
            showReadModeText ( OrderRotaDialogActivity.this.getString ( R.string.read_mode_general ) );
        }

        public void setLocationBarcodeMode ( )
        {
            mode = ScanMode.LocationBarcode;
            showReadModeText ( OrderRotaDialogActivity.this.getString ( R.string.read_mode_location_barcode ) );
        }
    }

    /**
     * Posts the label update to the UI thread, so callers on any thread can use it.
     */
    private void showReadModeText (final String text)
    {
        runOnUiThread ( new Thread ( new Runnable ()
        {
            @Override
            public void run ()
            {
                readModeTextView.setText ( text );
            }
        } ) );
    }

    private void setListeners()
    {
        readModeTextView.setOnClickListener ( new View.OnClickListener ()
        {
            @Override
            public void onClick ( View v )
            {
                // Tapping the mode label switches between item barcode and location barcode
                // scanning.
                readModeController.toggleReadMode ();
            }
        } );

        readModeButton.setOnClickListener ( new View.OnClickListener ()
        {
            @Override
            public void onClick ( View v )
            {
                // startBarcodeCapture creates the capture integrator once, and stopBarcodeCapture
                // then launches the camera scan because scannerActive is true; the result comes
                // back in onActivityResult.
                scannerActive = true;

                startBarcodeCapture ();

                stopBarcodeCapture ();
            }
        } );

        barcodeEditText.setOnKeyListener ( new View.OnKeyListener()
        {
            @Override
            public boolean onKey ( View v, int keyCode, KeyEvent event )
            {
                // Only a key-down Enter with non-empty text triggers handling, so the key-up of
                // the same press does not post the barcode twice; returning true consumes the key.
                if ( keyCode == KeyEvent.KEYCODE_ENTER && ( barcodeEditText.getText ().length() > 0 ) && ( event.getAction () == KeyEvent.ACTION_DOWN ) )
                {
                    handleBarcode ( barcodeEditText.getText ().toString () );

                    return true;
                }

                return false;
            }
        } );

        barcodeEditText.setOnClickListener ( new View.OnClickListener ()
        {
            @Override
            public void onClick ( View v )
            {
                // Only a real press switches the field to text input and forces the keyboard; the
                // next prepareBarcodeInput switches it back to TYPE_NULL.
                if ( v.isPressed() )
                {
                  barcodeEditText.setSelection ( 0, barcodeEditText.getText ().length() );
                  barcodeEditText.setInputType ( InputType.TYPE_CLASS_TEXT );
                  imm.showSoftInput ( barcodeEditText, InputMethodManager.SHOW_FORCED );
                }
            }
        } );

        backButton.setOnClickListener ( new View.OnClickListener ()
        {
            @Override
            public void onClick ( View v )
            {
                finish ();
            }
        } );

        unitTotalListView.setOnItemClickListener ( new AdapterView.OnItemClickListener ()
        {
            @Override
            public void onItemClick ( AdapterView<?> parent, View view, int position, long id )
            {
                // Tapping a row selects it and copies its values into the selected-item panel.
                view.setSelected ( true );

                selectedIndex = position;

                updateSelectedItem();
            }
        } );

        refreshLayout.setOnRefreshListener ( new SwipeRefreshLayout.OnRefreshListener ()
        {
            @Override
            public void onRefresh ()
            {
                // Pull-to-refresh reloads the list using the current state of the sort toggle.
                reloadItems ();
            }
        } );

        final GestureDetector gestureDetector = new GestureDetector ( activity, new GestureDetector.SimpleOnGestureListener ()
        {
            @Override
            public boolean onDoubleTap ( MotionEvent mEvent )
            {
                // setGs1Mode still checks the GS1 parameter, so with the parameter off a double
                // tap leaves GS1 disabled.
                setGs1Mode ( !gs1Enabled );

                return false;
            }
        } );

        barcodeEditText.setOnTouchListener ( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch ( View v, MotionEvent event )
            {
                // The detector's result is returned, so other touch handling on the field runs
                // unless the detector consumed the event.
                return gestureDetector.onTouchEvent ( event );
            }
        } );

        sortButton.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener ()
        {
            @Override
            public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
            {
                // Changing the sort order resets the selection to the top and clears the panel
                // before the list is fetched again with the new sort flag.
                selectedIndex = 0;

                clearSelectedItemViews ( selectedItemLayout );

                new ItemListTask().execute ( isChecked );
            }
        } );
    }

    // endregion

    // region Localmatik Etiketin Okunması ve Seçilmesi

    private void fetchLocationInfo(final String barcode)
    {
        // The lookup runs in a background task; its result selects a row and switches the mode
        // back.
        new LocationInfoTask().execute ( barcode );
    }

    /**
     * Posts the scanned text to "order/locationinfo" and turns the reply rows into
     * selectedLocation; the barcode is kept in a field for onPostExecute.
     */
    private class LocationInfoTask extends AsyncTask<String, Void, Setting>
    {
        String barcode=null;

        @Override
        protected Setting doInBackground ( String... params )
        {
            barcode = params [0];

            // When the call throws, this default result is returned with only the exception text
            // set, and onPostExecute shows that text as a warning.
            Setting result = new Setting ();

            try
            {
                result = ApiClient.postWithParams ( "order/locationinfo",
                        new NameValuePair[]{
                                new NameValuePair ( "barcode", barcode )

                        } );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute ( Setting result )
        {
            // A location scan is handled here, so the reader is ready for the next barcode.
            AppSettings.scanner.start();
            // Closes the progress dialog opened in onPreExecute.
            if(     progressDialog!=null )
                progressDialog.dismiss();

            // A successful reply always clears the previous location, so a reply without rows
            // shows the warning.
            if(     result.success )
            {
                selectedLocation = null;
                if(     result.data!=null )
                {
                    JSONArray jsonArray = ( JSONArray )result.data;
                    try
                    {
                        // A new LocationInfo is built for each row, so only the last row of the
                        // response ends up in selectedLocation.
                        for(    int i = 0; i < jsonArray.length() ; i ++ )
                        {
                            selectedLocation = new LocationInfo();
                            JSONObject jsonRow = jsonArray.getJSONObject(i);
                            if(     !jsonRow.isNull ( "LOGICALREF" ) )
                                selectedLocation.logicalRef = jsonRow.getInt ( "LOGICALREF" );
                            if(     !jsonRow.isNull ( "CODE" ) )
                                selectedLocation.code = jsonRow.getString ( "CODE" );
                            if(     !jsonRow.isNull ( "BARCODE" ) )
                                selectedLocation.barcode = jsonRow.getString ( "BARCODE" );
                            if(     !jsonRow.isNull ( "QUEUENR" ) )
                                selectedLocation.queueNr = jsonRow.getInt ( "QUEUENR" );
                        }
                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                    }

                }

                // selectedLocation is reset before the loop, so an empty response shows this
                // warning instead of keeping the previous location.
                if(     selectedLocation==null )
                {
                    DialogHelper.showMessage( activity, R.string.warning, R.string.message_34 );
                }
                else
                {
                    // A location was found, so the list is searched for the row it points to.
                    selectItemByBarcode( barcode );
                }


                // The field goes back to scanner mode with its text selected, ready for the next
                // scan.
                prepareBarcodeInput ();
            }
            else
            if(     result.message!=null )
            {
                // Failed calls show the server or exception message; a failure without a message
                // shows nothing.
                DialogHelper.showMessage( OrderRotaDialogActivity.this.activity, R.string.warning, result.message );
            }
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();

            // Indeterminate dialog that the user cannot cancel; it stays open until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show( OrderRotaDialogActivity.this.activity, OrderRotaDialogActivity.this.activity.getResources().getString( R.string.loading ), OrderRotaDialogActivity.this.activity.getResources().getString( R.string.please_wait ), true, false);
        }
    }

    // endregion

    // region Seçilen Öğenin İşlenmesi

    private void updateSelectedItem()
    {
        // Remembers the codes of the row at selectedIndex so that a reload can find it again, then
        // mirrors that row into the panel, or clears the panel when there is no row.
        ItemRow item =  (ItemRow) unitTotalListView.getItemAtPosition ( selectedIndex );

        itemCode = item == null ? null : item.itemCode;
        locationCode = item == null ? null : item.locationCode;

        if ( item == null )
            clearSelectedItemViews( selectedItemLayout );
        else
        {
            // The adapter is built again for the current index with no recycled view, and its text
            // is copied into the panel by matching view tags.
            QueueAdapter adapter = (QueueAdapter)unitTotalListView.getAdapter ();
            View view = adapter.getView(selectedIndex,null,null);
            fillSelectedItemViews((ViewGroup) view);
        }
    }

    /**
     * The code is only checked for emptiness; the match itself uses selectedLocation, which the
     * caller ensures is not null.
     */
    private void selectItemByBarcode(String code)
    {
        boolean found = false;

        if( items !=null &&  !code.equals (""))
        {
            int i = -1;
            for ( ItemRow item : items )
            {
                ++i;

                // With a queue number, the first row whose queueNr is at least the location's
                // wins: for a location with queueNr 5 and rows numbered 2, 4, 6, 7, index 2 is
                // chosen.
                if(selectedLocation.queueNr!=null)
                {
                    if(         item.queueNr != null
                            &&  item.queueNr >= selectedLocation.queueNr
                    )
                    {
                        selectedIndex = i;

                        found = true;

                        break;
                    }
                }
                else
                if (  item.locationRef == selectedLocation.logicalRef )
                {
                    selectedIndex = i;

                    found = true;

                    break;
                }
            }
        }

        if ( found )
        {
            // Scrolls the list to the matched row before the panel is refreshed from it.
            unitTotalListView.setSelection ( selectedIndex );

            updateSelectedItem ();

            // Called only after a location scan, so this toggle returns the reader to item barcode
            // mode.
            readModeController.toggleReadMode ();
        }

        else
            DialogHelper.showMessage ( activity, R.string.warning, R.string.message_35 );
    }

    // endregion

    private void handleBarcode (final String code)
    {
        // In location mode the scan is treated as a location label and is never posted to the
        // route.
        if ( readModeController.getReadMode ()==ScanMode.LocationBarcode )
        {
            barcodeEditText.setText ( "" );
            fetchLocationInfo ( code );
        }
        else
        {
            // Runs on the UI thread because scans can arrive from the scanner listener; if the
            // caller is already on the UI thread it runs at once.
            runOnUiThread(() -> {
                barcodeEditText.setText("");
                if (gs1Enabled)
                {
                    // In GS1 mode only the code parsed from the GS1 text is posted; when the
                    // parser finds none, the scan is dropped and the scanner is restarted.
                    barcode = BarcodeParser.parse(code).getCode();
                    if (barcode == null)
                    {
                        barcodeEditText.setText(null);
                        hideProgress();
                        return;
                    }
                } else
                    barcode = code;

                // The selected row supplies the location code; with no selected row, or no route,
                // nothing is posted.
                ItemRow item = (ItemRow) unitTotalListView.getItemAtPosition(selectedIndex);

                if (route != null && item != null) {
                    // The barcode and location are written and the partial amount fields are
                    // cleared, so a fresh scan never re-sends amounts chosen earlier in the amount
                    // dialog.
                    for (NameValuePair nameValuePair : restParameters) {
                        switch (nameValuePair.getName()) {
                            case "barcode":
                                nameValuePair.setValue(barcode);
                                break;
                            case "partialUomref":
                                nameValuePair.setValue(null);
                                break;
                            case "partialAmount":
                                nameValuePair.setValue(null);
                                break;
                            case "partialConvfact1":
                                nameValuePair.setValue(null);
                                break;
                            case "partialConvfact2":
                                nameValuePair.setValue(null);
                                break;
                            case "eanSpecode":
                                nameValuePair.setValue(null);
                                break;
                            case "locationcode":
                                nameValuePair.setValue(item.locationCode);
                                break;
                            default:
                                break;
                        }
                    }

                    // RotaTask.onPostExecute dismisses this dialog.
                    progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.loading), activity.getResources().getString(R.string.please_wait), true, false);
                    new RotaTask().execute(route, restParameters);
                } else
                    hideProgress();
            });
        }
    }

    // region GS1 Modu

    private void setGs1Mode ( Boolean enable )
    {
        // Example: a parameter value of 1 with enable true gives true; a value of 0 gives false
        // whatever is requested.
        gs1Enabled = ParameterCache.getParameter ( ResultCodes.GS1_ENABLED ) == 1 && enable;

        if ( gs1Enabled )
            barcodeEditText.setHint ( R.string.gs1128 );
        else
            barcodeEditText.setHint ( "" );
    }

    // endregion

    private void putFicheExtras ( Intent intent, ArrayList<Integer> optionalLineRefs, int fieldType )
    {
        // Common extras for child screens: the fiche, its number, the terminal module and the
        // requested line refs and field type.
        intent.putExtra ( "Stficheref", ficheRef );
        intent.putExtra ( "Stlinerefs", optionalLineRefs );
        intent.putExtra ( "TerminalModuleref", moduleRef );
        intent.putExtra ( "FieldType", fieldType );
        intent.putExtra ( "Ficheno", ficheNo );
    }

    // Seri & Lot
    private class SerialLotCallback
    {
        /**
         * Only shows the serial-lot hint on the barcode field; the item and variant refs go no
         * further than showSerialLotHint.
         */
        public void onSerialLotRequired ( Integer itemRef, Integer variantRef )
        {
            showSerialLotHint ( OrderRotaDialogActivity.this.getString ( R.string.serial_lot ), itemRef, variantRef );
        }
    };

    /**
     * Posted to the UI thread so that the hint can be set from the reply handler or from any other
     * thread.
     */
    private void showSerialLotHint ( final String hint, final Integer itemRef, final Integer variantRef )
    {
        runOnUiThread ( new Thread ( new Runnable ()
        {
            @Override
            public void run ()
            {
                barcodeEditText.setHint ( hint );
            }
        } ) );
    }

    /**
     * Restarts the hardware scanner; reply handlers call it directly, or pass it as the action run
     * when a dialog closes, so scanning resumes only after that dialog is dismissed.
     */
    private void hideProgress()
    {
        AppSettings.scanner.start();
    }

    /**
     * Posts the shared parameter list to the route; element 0 of the reply array is a result code
     * that chooses the follow-up step.
     */
    private class RotaTask extends AsyncTask<Object, Void, Setting>
    {
        @Override
        protected Setting doInBackground ( Object... params )
        {
            String route = ( String ) params[0];
            ArrayList<NameValuePair> values = ( ArrayList<NameValuePair> ) params[1];

            // The client takes an array, so the list is copied to an array in its current order.
            NameValuePair[] postValues = values.toArray ( new NameValuePair[values.size ()] );

            Setting result = new Setting ();

            try
            {
                result = ApiClient.postWithParams ( route, postValues );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute ( Setting result )
        {
            if(     progressDialog!=null )
                progressDialog.dismiss();


            // Cleared whenever a dialog will restart the scanner on close, so the scanner is not
            // restarted while that dialog is still open.
            boolean hideProgress = true;
            if(     result.success )
            {
                if(     result.data!=null )
                {
                    JSONArray jsonArray = ( JSONArray )result.data;
                    try
                    {
                        // A reply with an empty array or a non-numeric first element throws here;
                        // the exception is only logged and the list is still reloaded.
                        final int resultCode = jsonArray.getInt(0);

                        // Code 0 is the success path; element 1 may carry the line refs for the
                        // extension screen.
                        if(  resultCode==0 )
                        {
                            ArrayList<Integer> optionalLineRefs = new ArrayList<>();

                            if(     erpTransferExtensionValueEntry
                                    &&  jsonArray.length () > 1
                            )
                            {
                                JSONArray jsonArray2 = jsonArray.getJSONArray( 1 );

                                for (int i = 0 ; i < jsonArray2.length() ; i ++ )
                                {
                                    optionalLineRefs.add( jsonArray2.getInt( i ) );
                                }

                                // The extension screen opens only when at least one line ref came
                                // back; the camera loop ends either way.
                                if(     optionalLineRefs.size()>0 )
                                    openErpTransferExtension( optionalLineRefs );

                                scannerActive = false;
                            }

                            // In camera mode the next camera scan is launched and the method
                            // returns, which skips the list reload and the scanner restart below.
                            if (    scannerActive )
                            {
                                stopBarcodeCapture();
                                return;
                            }
                        }
                        else
                        if(     resultCode==41 || resultCode==11 )
                        {
                            // Codes 41 and 11 need at least three elements: code, settings object
                            // and unit rows, plus an optional fourth element of locations; a
                            // shorter reply does nothing beyond the reload.
                            if(     jsonArray.length ()>=3 )
                            {
                                final JSONObject jsonObject = jsonArray.getJSONObject ( 1 );

                                // The order settings are carried in a Tax object: id holds
                                // BARCODEKIND, code holds BARCODETYPE, rate holds LSTAMOUNT,
                                // included holds AMOUNTISONE, order holds CHECKTYPE, exempt holds
                                // LOCATIONOUT and group holds ORDERUOMREF.
                                Tax dialogResult = new Tax();
                                if(     !jsonObject.isNull ( "BARCODEKIND" ) )
                                    dialogResult.id = ( short ) jsonObject.getInt ( "BARCODEKIND" );
                                if(     !jsonObject.isNull ( "BARCODETYPE" ) )
                                    dialogResult.code = ( short ) jsonObject.getInt ( "BARCODETYPE" );
                                if(     !jsonObject.isNull ( "LSTAMOUNT" ) )
                                    dialogResult.rate = jsonObject.getDouble ( "LSTAMOUNT" );
                                if(     !jsonObject.isNull ( "AMOUNTISONE" ) )
                                    dialogResult.included = jsonObject.getBoolean ( "AMOUNTISONE" );
                                if(     !jsonObject.isNull ( "CHECKTYPE" ) )
                                    dialogResult.order = jsonObject.getInt ( "CHECKTYPE" );
                                if(     !jsonObject.isNull ( "LOCATIONOUT" ) )
                                    dialogResult.exempt = jsonObject.getBoolean ( "LOCATIONOUT" );
                                if(     !jsonObject.isNull ( "ORDERUOMREF" ) )
                                    dialogResult.group = jsonObject.getInt ( "ORDERUOMREF" );


                                // Element 2 holds the unit rows that the amount dialog offers as
                                // choices.
                                JSONArray jsonArray1 = jsonArray.getJSONArray ( 2 );

                                ArrayList<UnitCodeInfo> unitCodeInfos = new ArrayList<> ();
                                for(    int i = 0; i < jsonArray1.length() ; i ++ )
                                {
                                    final JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                                    UnitCodeInfo unitCodeInfo = new UnitCodeInfo();
                                    if(     !jsonObject1.isNull ( "LOGICALREF" ) )
                                        unitCodeInfo.logicalRef = jsonObject1.getInt ( "LOGICALREF" );
                                    if(     !jsonObject1.isNull ( "CODE" ) )
                                        unitCodeInfo.code = jsonObject1.getString ( "CODE" );
                                    if(     !jsonObject1.isNull ( "MAINUNIT" ) )
                                        unitCodeInfo.mainUnit = (short)jsonObject1.getInt ( "MAINUNIT" );
                                    if(     !jsonObject1.isNull ( "CONVFACT1" ) )
                                        unitCodeInfo.convFact1 = jsonObject1.getDouble ( "CONVFACT1" );
                                    if(     !jsonObject1.isNull ( "CONVFACT2" ) )
                                        unitCodeInfo.convFact2 = jsonObject1.getDouble ( "CONVFACT2" );
                                    if(     !jsonObject1.isNull ( "ORDERUNIT" ) )
                                        unitCodeInfo.orderUnit = jsonObject1.getInt ( "ORDERUNIT" );
                                    if(     !jsonObject1.isNull ( "DEFAULTUNIT" ) )
                                        unitCodeInfo.defaultUnit = jsonObject1.getInt ( "DEFAULTUNIT" );
                                    if(     !jsonObject1.isNull ( "OAMOUNT" ) )
                                        unitCodeInfo.oAmount = jsonObject1.getDouble ( "OAMOUNT" );
                                    Parcel parcel = Parcel.obtain();
                                    unitCodeInfo.writeToParcel ( parcel, 0 );
                                    parcel.recycle();
                                    unitCodeInfos.add ( unitCodeInfo );
                                }

                                final ArrayList<LocationInfo> locationInfos = new ArrayList<> ();
                                // Locations are read only when the reply has exactly four
                                // elements; a fixed first entry with logicalRef -1 leads the list,
                                // so any size above 1 means at least one real location.
                                if(     jsonArray.length ()==4 )
                                {
                                    JSONArray jsonArray2 = jsonArray.getJSONArray( 3 );
                                    LocationInfo dimension0 = new LocationInfo();
                                    dimension0.logicalRef = -1;
                                    dimension0.code = "Seçiniz..";
                                    locationInfos.add ( dimension0 );
                                    for(    int i = 0; i < jsonArray2.length() ; i ++ )
                                    {
                                        final JSONObject jsonObject1 = jsonArray2.getJSONObject(i);
                                        LocationInfo dimension = new LocationInfo();
                                        if(     !jsonObject1.isNull ( "LOGICALREF" ) )
                                            dimension.logicalRef = jsonObject1.getInt ( "LOGICALREF" );
                                        if(     !jsonObject1.isNull ( "CODE" ) )
                                            dimension.code = jsonObject1.getString ( "CODE" );
                                        if(     !jsonObject1.isNull ( "BARCODE" ) )
                                            dimension.barcode = jsonObject1.getString ( "BARCODE" );
                                        if(     !jsonObject1.isNull ( "AMOUNT" ) )
                                            dimension.amount = jsonObject1.getDouble ( "AMOUNT" );
                                        Parcel parcel = Parcel.obtain();
                                        dimension.writeToParcel ( parcel, 0 );
                                        parcel.recycle();
                                        locationInfos.add ( dimension );
                                    }
                                }


                                // && binds tighter than ||: the dialog opens when there are units
                                // and either the kind is closed, or the type is single and there
                                // is an amount above 0 or a real location. For example, type
                                // single, amount 0 and one location gives size 2, so the dialog
                                // opens.
                                if(         !unitCodeInfos.isEmpty()
                                        &&  (   dialogResult.id==ShortStatus.closed
                                        ||      dialogResult.code== ShortMode.single
                                        &&      (   dialogResult.rate > 0
                                        ||      locationInfos.size() >1
                                        )
                                )
                                )
                                {
                                    // The first argument is sent as "CheckAmount"; the dialog's
                                    // answer is handled in onActivityResult under AMOUNT_DIALOG.
                                    openAmountDialog( true, dialogResult.rate , dialogResult.id, dialogResult.code, dialogResult.included , dialogResult.group, locationOutEnabled, dialogResult.order, dialogResult.exempt, unitCodeInfos, locationInfos );
                                }
                                else
                                {
                                    // When no dialog fits, a message is shown and the scanner
                                    // restarts only after the user closes it.
                                    hideProgress = false;
                                    DialogHelper.showTextDialogThen( activity, activity.getString( R.string.message_56 ), () -> {
                                        hideProgress();
                                    });
                                }
                            }
                        }
                        else
                        if(     resultCode==92 )
                        {
                            // For code 92, element 1 must hold ITEMREF and VARIANTREF; if either
                            // is missing, getInt throws and the exception is only logged.
                            JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                            serialLotCallback.onSerialLotRequired( jsonObject1.getInt( "ITEMREF" ), jsonObject1.getInt( "VARIANTREF" ) );
                        }
                        else
                        {
                            // Any other code goes to the shared result dialog, which restarts the
                            // scanner when it closes.
                            hideProgress = false;
                            DialogHelper.showResultDialogThen( activity, resultCode, () -> hideProgress() );
                        }
                    }
                    catch ( JSONException e )
                    {
                        // JSON errors are only logged; since the reply itself succeeded, the list
                        // is still reloaded below.
                        e.printStackTrace();
                    }
                }

                // Runs after every successful reply except the early return for the camera loop,
                // so amounts and blocks shown in the list stay current.
                reloadItems ();
            }
            else
            if(     result.message!=null )
            {
                // The warning dialog restarts the scanner when it is closed, so the restart is not
                // done again below.
                hideProgress = false;
                DialogHelper.showMessageWithAction( OrderRotaDialogActivity.this.activity, R.string.warning, result.message, () -> {
                    hideProgress();
                } );

                // Clears the failed scan and resets the field so that the next scan replaces it.
                barcodeEditText.setText ( null );

                prepareBarcodeInput ();
            }

            // Paths that opened no scanner-restarting dialog restart the scanner here.
            if(     hideProgress )
                hideProgress();
        }
    }

    /**
     * Sets the camera flag and builds the capture integrator only once; later calls reuse the same
     * prompt, camera 0, locked orientation and capture screen.
     */
    private void startBarcodeCapture ()
    {
        scannerActive = true;

        if ( barcodeCapture != null )
            return;

        barcodeCapture = new IntentIntegrator ( activity );
        barcodeCapture.setPrompt ( ficheNo );
        barcodeCapture.setBeepEnabled ( false );
        barcodeCapture.setCameraId(0);
        barcodeCapture.setOrientationLocked ( true );
        barcodeCapture.setCaptureActivity ( BarcodeCaptureActivity.class );
    }

    /**
     * Launches a camera scan only while the camera flag is set; the scan result is delivered to
     * onActivityResult.
     */
    private void stopBarcodeCapture()
    {
        if(     scannerActive )
            barcodeCapture.initiateScan();
    }

    /**
     * Opens the extension screen for the returned line refs with field type 1; its result has no
     * handling of its own in onActivityResult.
     */
    private void openErpTransferExtension(ArrayList<Integer> optionalLineRefs)
    {
        Intent erpTransferExtensionIntent = new Intent( activity, ErpTransferExtensionDialogActivity.class );
        putFicheExtras( erpTransferExtensionIntent, optionalLineRefs, 1 );
        startActivityForResult( erpTransferExtensionIntent, RequestCodes.ERP_TRANSFER_EXTENSION );
    }

    /**
     * Three paths: an OK amount dialog re-posts the scan with amounts, any other result with data
     * is parsed as a camera scan, and a result without data ends the camera loop.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult ( requestCode, resultCode, data );

        if ( requestCode == RequestCodes.AMOUNT_DIALOG && resultCode == ResultCodes2.OK )
        {
            // NaN and 0 defaults mark missing extras; for example, a result without Uomref reads 0
            // and nothing is re-posted.
            final int uomRef = data.getIntExtra ( "Uomref", 0 );
            final double amount = data.getDoubleExtra ( "Amount", Double.NaN );
            final double convfact1 = data.getDoubleExtra ( "Convfact1", Double.NaN );
            final double convfact2 = data.getDoubleExtra ( "Convfact2", Double.NaN );
            final String eanSpecode = data.getStringExtra ( "Specode" );

            if ( uomRef > 0 && !Double.isNaN ( amount ) && !Double.isNaN ( convfact1 ) && !Double.isNaN ( convfact2 ) )
            {
              // Only the partial fields are filled; barcode and location keep the values set by
              // the scan, so the re-post repeats that scan with the chosen amount.
              for(  NameValuePair nameValuePair: restParameters)
              {
                  switch ( nameValuePair.getName ())
                  {
                      case "partialUomref":
                          nameValuePair.setValue ( Integer.toString ( uomRef ) );
                          break;
                      case "partialAmount":
                          nameValuePair.setValue ( Double.toString ( amount ) );
                          break;
                      case "partialConvfact1":
                          nameValuePair.setValue ( Double.toString ( convfact1 ) );
                          break;
                      case "partialConvfact2":
                          nameValuePair.setValue ( Double.toString ( convfact2 ) );
                          break;
                      case "eanSpecode":
                          nameValuePair.setValue ( eanSpecode );
                          break;
                      default:
                          break;
                  }
              }

                // The re-post shows the same progress dialog as a scan; RotaTask closes it.
                progressDialog = ProgressDialog.show( OrderRotaDialogActivity.this.activity, OrderRotaDialogActivity.this.activity.getResources().getString( R.string.loading ), OrderRotaDialogActivity.this.activity.getResources().getString( R.string.please_wait ), true, false);

              new RotaTask().execute ( route, restParameters  );
            }
        }
        else
        if (data != null )
        {
            // parseActivityResult returns null for request codes that are not its own, so other
            // results with data are ignored here.
            IntentResult result = IntentIntegrator.parseActivityResult ( requestCode, resultCode, data );

            if(     result!=null && result.getContents()!=null )
                handleBarcode ( result.getContents() );
        }
        else
            scannerActive = false;
    }

    /**
     * Uses the current state of the sort toggle, so a refresh keeps the chosen order.
     */
    private void reloadItems ()
    {
        new ItemListTask().execute ( sortButton.isChecked () );
    }

    /**
     * Starts the design download; the list loads only when the design has columns.
     */
    private void loadListViewSettings ()
    {
        new LoadSettingsTask().execute ();
    }

    /**
     * Blocks one location of this fiche for this terminal; a successful reply with data reloads
     * the list so the change shows.
     */
    private class BlockLocationTask extends AsyncTask<String, Void, Setting>
    {
        @Override
        protected Setting doInBackground ( String... params )
        {
            Setting result = new Setting ();

            String locationRef = params [0];

            try
            {
                // The fiche, the location from the selected row and the terminal reference are
                // sent as strings.
                result = ApiClient.postWithParams ( "order/rotablock",
                        new NameValuePair[]{
                                new NameValuePair ( "stficheref", Integer.toString(ficheRef) ),
                                new NameValuePair ( "locationref",locationRef),
                                new NameValuePair ( "terminalref", Integer.toString( OrderSelectionState.terminalRef) )
                        } );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute ( Setting result )
        {
            if(     progressDialog!=null )
                progressDialog.dismiss();


            // A success with null data leaves the list as it is; a failure shows its message, if
            // there is one.
            if(     result.success )
            {
                if(     result.data!=null )
                {
                    reloadItems();
                }
            }
            else
            if(     result.message!=null )
            {
                DialogHelper.showMessage( OrderRotaDialogActivity.this.activity, R.string.warning, result.message );
            }
        }
    }

    /**
     * Unblocks every location of this fiche for this terminal, then reloads the list on a
     * successful reply that carries data.
     */
    private class UnblockTask extends AsyncTask<String, Void, Setting>
    {
        @Override
        protected Setting doInBackground ( String... params )
        {
            Setting result = new Setting ();

            try
            {
                result = ApiClient.postWithParams ( "order/rotaunblock",
                        new NameValuePair[]{
                                new NameValuePair ( "stficheref", Integer.toString(ficheRef) ),
                                new NameValuePair ( "terminalref", Integer.toString( OrderSelectionState.terminalRef) ),
                        } );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute ( Setting result )
        {
            if(     progressDialog!=null )
                progressDialog.dismiss();


            if(     result.success )
            {
                if(     result.data!=null )
                {
                    reloadItems();
                }
            }
            else
            if(     result.message!=null )
            {
                DialogHelper.showMessage( OrderRotaDialogActivity.this.activity, R.string.warning, result.message );
            }
        }
    }

    /**
     * Loads the route rows for this fiche and terminal, then rebuilds the adapter and selects the
     * remembered row again.
     */
    private class ItemListTask extends AsyncTask<Boolean, Void, Setting>
    {
        @Override
        protected Setting doInBackground ( Boolean... params )
        {
            Setting result = new Setting ();
            // The sort flag is sent as "true" or "false"; "isFefoFifo" is always sent as "false"
            // from this screen.
            boolean sort = params[0];

            try
            {
                result = ApiClient.postWithParams ( "order/orderrotafefofifofill",
                        new NameValuePair[]{
                                new NameValuePair ( "lgsetref", Integer.toString(AppSettings.lgSetRef) ),
                                new NameValuePair ( "stficheref", Integer.toString(ficheRef) ),
                                new NameValuePair ( "terminalref", Integer.toString( OrderSelectionState.terminalRef ) ),
                                new NameValuePair ( "sort", Boolean.toString( sort )),
                                new NameValuePair ( "isFefoFifo", Boolean.toString( false )),
                                new NameValuePair ( "pickingtype", Integer.toString( OrderSelectionState.pickingType )),
                                new NameValuePair ( "listViewName", listViewName),
                        } );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                result.message = e.toString();
            }

            return result;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute ( Setting result )
        {
            if(     progressDialog!=null )
                progressDialog.dismiss();

            // The old adapter is removed before the reply is checked, so a failed load leaves the
            // list empty, and the pull-to-refresh spinner is always stopped.
            unitTotalListView.setAdapter ( null );
            refreshLayout.setRefreshing ( false );

            if(     result.success )
            {
                items = new ArrayList<ItemRow> ();

                if(     result.data!=null )
                {
                    JSONArray jsonArray = ( JSONArray )result.data;
                    try
                    {
                        boolean firstRow = true;

                        int i = 0;
                        for ( ; i < jsonArray.length () ; i ++)
                        {
                            final ItemRow item = new ItemRow ();

                            JSONObject jsonRow = jsonArray.getJSONObject ( i );

                            // The panel's fields are built once per load from the first row and
                            // the column design; later taps only copy text into them.
                            if ( firstRow )
                            {
                                showSelectedItem ( selectedItemFields, jsonRow );
                                firstRow = false;
                            }

                           if(     !jsonRow.isNull ( "LOCATIONREF" ) )
                                item.locationRef = jsonRow.getInt ( "LOCATIONREF" );
                            if(     !jsonRow.isNull ( "LOCATIONCODE" ) )
                                item.locationCode = jsonRow.getString ( "LOCATIONCODE" );
                            if(     !jsonRow.isNull ( "ITEMCODE" ) )
                                item.itemCode = jsonRow.getString ( "ITEMCODE" );
                            if(     !jsonRow.isNull ( "ITEMNAME" ) )
                                jsonRow.getString ( "ITEMNAME" );
                            if(     !jsonRow.isNull ( "LOCAMOUNT" ) )
                                item.locAmount = jsonRow.getDouble ( "LOCAMOUNT" );
                            if(     !jsonRow.isNull ( "AMOUNT" ) )
                                item.amount = jsonRow.getDouble ( "AMOUNT" );
                            if(     !jsonRow.isNull ( "UNITCODE" ) )
                                jsonRow.getString ( "UNITCODE" );
                            if(     !jsonRow.isNull ( "QUEUENR" ) )
                                item.queueNr = jsonRow.getInt ( "QUEUENR" );

                            // The raw row is kept on the item together with the parsed fields.
                            item.json = jsonRow;

                           // rowIndex is 1-based, so the first row shows 1.
                           item.rowIndex  = i + 1 ;

                           // Selects the row whose location and item codes match those remembered
                           // from the last selection; when several rows match, the last one wins.
                           if(      item.locationCode != null && item.locationCode.equals(locationCode)
                                &&  item.itemCode != null && item.itemCode.equals(itemCode)
                           )
                           {
                               selectedIndex = i;
                           }

                           items.add ( item );
                        }
                    }
                    catch ( JSONException e )
                    {
                        // A parse error is only logged; rows parsed before it are kept and shown.
                        e.printStackTrace();
                    }
                }

                // The panel is hidden when the list is empty.
                selectedItemParentLayout.setVisibility( items.size()>0 ? View.VISIBLE : View.GONE );

                // Clamps the index to the list: with 5 rows an index of 7 becomes 4; with no rows
                // it becomes -1, which gives no item and clears the panel.
                selectedIndex = items.size() > selectedIndex ? selectedIndex : items.size()-1;

                // The adapter gets the same column design as the panel, so list rows and panel
                // share the same tags.
                final QueueAdapter adapter = new QueueAdapter ( OrderRotaDialogActivity.this.activity, R.layout.adapter_order_rota_listview, items, selectedItemFields );
                unitTotalListView.setAdapter ( adapter );

                unitTotalListView.setSelection(selectedIndex);
                // Refreshes the panel and the remembered codes from the row that is now selected.
                updateSelectedItem();
            }
            else
            if(     result.message!=null )
            {
                DialogHelper.showMessage( OrderRotaDialogActivity.this.activity, R.string.warning, result.message );
            }
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();
            // Shown before the request starts; onPostExecute dismisses it.
            progressDialog = ProgressDialog.show( activity, activity.getResources().getString( R.string.loading ), activity.getResources().getString( R.string.please_wait ), true, false);
        }
    }

    /**
     * Passes the order settings, unit choices and locations to the amount screen, with the
     * selected row's location as the default; the answer returns under AMOUNT_DIALOG.
     */
    private void openAmountDialog ( boolean selectOrderUom, double orderAmount, int orderBarcodeKind, int orderBarcodeType, boolean orderAmountIsOne, int orderOrderUom, boolean locationOutEnabled, int orderCheckType, boolean orderLocationOut, ArrayList<UnitCodeInfo> unitCodeInfos, ArrayList<LocationInfo> locationInfos )
    {
        ItemRow selectedItem = (ItemRow)unitTotalListView.getItemAtPosition(selectedIndex);
        Intent i = new Intent ( activity, AmountDialogActivity.class );
        i.putExtra ( "CheckAmount", selectOrderUom );
        i.putExtra ( "MaxAmount", orderAmount );
        i.putExtra ( "BarcodeKind", orderBarcodeKind );
        i.putExtra ( "BarcodeType", orderBarcodeType );
        i.putExtra ( "AmountIsOne", orderAmountIsOne );
        i.putExtra ( "OrderUomref", orderOrderUom );
        i.putExtra ( "UseSpecode", locationOutEnabled );
        i.putExtra ( "CheckType", orderCheckType );
        i.putExtra ( "LocationOut", orderLocationOut );
        i.putExtra ( "UnitCodeInfos", unitCodeInfos );
        i.putExtra ( "LocationInfos", locationInfos );
        if ( selectedItem != null )
            i.putExtra ( "DefaultLocation", selectedItem.locationCode );
        startActivityForResult ( i, RequestCodes.AMOUNT_DIALOG );
    }

    /**
     * Walks the row view depth-first and copies the text of each leaf into the panel view with the
     * same tag; leaves without a matching panel view are skipped, and each matched pair must be
     * TextViews.
     */
    private void fillSelectedItemViews(ViewGroup parentView)
    {
        for (int i = 0, child = parentView.getChildCount(); i < child; ++i)
        {
            View view = parentView.getChildAt(i);
            if ( view instanceof ViewGroup )
            {
                fillSelectedItemViews((ViewGroup) view );
            }
            else
            {
                final Object tag = view.getTag();
                final View v2 = selectedItemLayout.findViewWithTag(tag);
                if (v2 != null)
                {
                    TextView textView0 =  (TextView) v2;
                    TextView textView1 =  (TextView) view;
                    textView0.setText( textView1.getText() );
                }

            }
        }
    }

    /**
     * Walks the panel depth-first and clears the text of every leaf, which must be a TextView for
     * the cast to work.
     */
    private void clearSelectedItemViews(ViewGroup parentView)
    {
        for (int i = 0, child=parentView.getChildCount(); i < child; ++i)
        {
            View view = parentView.getChildAt(i);
            if ( view instanceof ViewGroup )
            {
                clearSelectedItemViews((ViewGroup) view );
            }
            else
            {
                TextView textView1 =  (TextView) view;
                textView1.setText( null );
            }
        }
    }

    /**
     * Drops the old field views without an immediate layout pass, then builds new ones from the
     * design and the given row.
     */
    private void showSelectedItem ( ArrayList<Invoice> fieldItems, JSONObject model )
    {
        selectedItemLayout.removeAllViewsInLayout ();

        FormBuilder.buildFields (  activity, selectedItemLayout, fieldItems, model, true );
    }

    // Ayarları Yükle
    private class LoadSettingsTask extends AsyncTask<String, Void, Setting>
    {
        /**
         * Fetches the column design for listViewName in the background.
         */
        @Override
        protected Setting doInBackground ( String... params )
        {
            return DesignLoader.fetchDesign ( listViewName );
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute ( Setting result )
        {
            // The first item list load happens only when the design has at least one column; with
            // none, the list stays empty until a refresh or a sort change.
            selectedItemFields = DesignLoader.parseColumns ( activity, result );

            if(     selectedItemFields.size()>0 ) {
                reloadItems();
            }
        }
    }

}
