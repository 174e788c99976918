/*
 * Packs the lines of one sales order, opened by SalesPackingOrderListActivity, into sales packets
 * of the type the list was opened for. A read needs a packet: while none is locked the read opens
 * SalesPacketSelectionActivity with the order and the packet type, and the chosen packet stays on
 * the lock button for the following reads until the button is tapped. Each read goes with its
 * packet to salespacking/barcodecheck through the base check. The title is the packing action's
 * name with the fiche number.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.SalesPacking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.constants.RequestCodes;
import app.constants.ResultCodes2;
import app.order.base.OrderDetailBaseActivity;
import app.orders.enums.KeyCodes;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities.SalesPacketSelectionActivity;
import tr.com.zentanex.pronicdeysdroid.Common.NameValue;
import tr.com.zentanex.pronicdeysdroid.Common.ParameterCache;

public class SalesPackingOrderDetailActivity extends OrderDetailBaseActivity {
    private int salesPacketType;
    private int salesPacketRef;
    private String salesPacketName;
    private String salesPacketActionName;
    private boolean pendingPartial;
    private boolean pendingLocation;

    @Override
    protected void initViews() {
        printOnComplete = ParameterCache.getParameter(KeyCodes.PRINT_ON_COMPLETE) == 1;
        printEnabled = ParameterCache.getParameter(KeyCodes.PRINT_ENABLED) == 1;
    }

    @Override
    protected void initData() {
        listViewName = "SalesPackingOrderDetailActivity-ListView";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSubVisibility(View.GONE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        salesPacketType = getIntent().getIntExtra("SalesPacketType", 0);
        salesPacketName = getIntent().getStringExtra("SalesPacketName");
        salesPacketActionName = getIntent().getStringExtra("SalesPacketActionName");
    }

    @Override
    protected void updateTitle() {
        hostActivity.setTitle(String.format("%1s - %2s", salesPacketActionName, ficheNo));
    }

    @Override
    protected void onScanConfirmed(boolean isPartial, boolean isLocation) {
        if (scanResult.packetBarcode == null) {
            Intent intent = new Intent(hostActivity, SalesPacketSelectionActivity.class);
            intent.putExtra("Orderficheref", orderFicheRef);
            intent.putExtra("SalesPacketType", salesPacketType);
            intent.putExtra("SalesPacketName", salesPacketName);
            pendingPartial = isPartial;
            pendingLocation = isLocation;
            startActivityForResult(intent, RequestCodes.salesPacketSelection);
        } else
            new CheckTask("salespacking/barcodecheck", isPartial, isLocation).execute();
    }

    @Override
    protected ArrayList<NameValue> checkParameters(boolean isPartial, boolean isLocation) {
        ArrayList<NameValue> params = super.checkParameters(isPartial, isLocation);
        params.add(new NameValue("packetBarcode", scanResult.packetBarcode));
        params.add(new NameValue("salespacketref", Integer.toString(salesPacketRef)));
        params.add(new NameValue("salespackettype", Integer.toString(salesPacketType)));
        return params;
    }

    /** The chosen packet is locked and the read that asked for it goes on with it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RequestCodes.salesPacketSelection && resultCode == ResultCodes2.packetSelected && scanResult != null) {
            salesPacketRef = intent.getIntExtra("Logicalref", 0);
            scanResult.packetBarcode = intent.getStringExtra("Barcode");
            packetLocked = true;
            refreshPacketButton();
            onScanConfirmed(pendingPartial, pendingLocation);
        }
    }
}
