/*
 * Configures the shared order list screen for shipping from escrow and opens
 * ShippingOrderFromEscrowDetailActivity for a tapped row. It handles the row click itself: it
 * reads the row's OrderListItem and passes its fiche fields to openDetail. openDetail packs those
 * fields, together with the codes set by the init hooks, into the detail intent.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.ShippingFromEscrow;

import android.content.Intent;
import android.os.Bundle;

import app.orders.core.common.ui.order.base.OrderListBaseActivity;
import app.orders.enums.CheckTypes;
import app.orders.enums.ListMode;
import app.orders.enums.RequestCodes;
import app.orders.enums.ScanSettings;
import app.model.OrderListItem;

import tr.com.zentanex.pronicdeysdroid.R;

public class ShippingOrderFromEscrowListActivity extends OrderListBaseActivity {
    @Override
    protected void setTitleRes() { titleRes = R.string.shipping_from_escrow;}

    @Override
    protected void initRequestCodes() {
        barcodeRequestCode = CheckTypes.SHIPPING_ESCROW;
        scanTimeout = ListMode.DEFAULT;
    }

    @Override
    protected void onListItemClick() {
        // When the list gives back no item for selectedPosition, no detail screen is opened.
        OrderListItem item = (OrderListItem)listView.getItemAtPosition(selectedPosition);

        if(item != null) {
            // The argument order makes each field land in the extra of the same name:
            // orderFicheRef as clientCode reaches "Orderficheref", and branch as billType reaches
            // "Branch". Barcode and guid are null here, so the intent carries a null "Barcode"
            // extra, and RequestCodes.DETAIL is used as the request code.
            openDetail(item.orderFicheRef, item.stFicheRef, item.branch, item.sourceIndex, item.clientRef,
                    item.ficheNo, item.prompt, null, null, RequestCodes.DETAIL);
        }
    }

    @Override
    protected void openDetail(int clientCode, int billNo, int billType, int subType, int billNoReference, String referenceNo, String billName, String barcode, String guid, int detailActivityResult) {
        Intent intent = new Intent(hostActivity, ShippingOrderFromEscrowDetailActivity.class);
        intent.putExtra("Trcode",barcodeRequestCode);
        intent.putExtra("Iocode",barcodeResultCode);
        intent.putExtra("Moduleref",scanMode);
        intent.putExtra("TitleId",titleRes);
        intent.putExtra("Orderficheref",clientCode);
        intent.putExtra("Stficheref",billNo);
        intent.putExtra("Clientref",billNoReference);
        intent.putExtra("Ficheno",referenceNo);
        intent.putExtra("Prompt",billName);
        intent.putExtra("Branch",billType);
        intent.putExtra("Sourceindex",subType);
        intent.putExtra("Barcode",barcode);

        startActivityForResult(intent, detailActivityResult);
    }

    /**
     * No settings are read, so viewMode and clientType keep whatever values the base class holds.
     */
    @Override
    protected void initViews() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initResultCodes() {
        barcodeResultCode = ScanSettings.ESCROW;
    }

    @Override
    protected void setListViewName() {
        listViewName = "ShippingOrderFromEscrowListActivity-ListView";
    }

    @Override
    protected void initScanMode() {
        scanMode = 126;
    }
}
