/*
 * Configures the shared order list screen for shipping from escrow and opens
 * ShippingOrderFromEscrowDetailActivity for a tapped row. It handles the row click itself: it
 * reads the row's OrderListItem and passes its fiche fields to openDetail. openDetail packs those
 * fields, together with the codes set by the init hooks, into the detail intent.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.SalesActivities.ShippingFromEscrow;

import android.content.Intent;
import android.os.Bundle;

import app.barcode.base.BaseOrderListActivity;
import app.orders.enums.CheckTypes;
import app.orders.enums.ListMode;
import app.orders.enums.RequestCodes;
import app.orders.enums.ScanSettings;
import app.model.OrderListItem;

import tr.com.zentanex.pronicdeysdroid.R;

public class ShippingOrderFromEscrowListActivity extends BaseOrderListActivity {
    @Override
    protected void initSelectors() { titleRes = R.string.shipping_from_escrow;}

    @Override
    protected void initHeader() {
        trCode = CheckTypes.SHIPPING_ESCROW;
        entryMode = ListMode.DEFAULT;
    }

    @Override
    protected void openSelectedItem() {
        // When the list gives back no item for selectedPosition, no detail screen is opened.
        OrderListItem item = (OrderListItem)orderListView.getItemAtPosition(selectedPosition);

        if(item != null) {
            // The argument order makes each field land in the extra of the same name:
            // orderFicheRef as clientCode reaches "Orderficheref", and branch as billType reaches
            // "Branch". Barcode and guid are null here, so the intent carries a null "Barcode"
            // extra, and RequestCodes.DETAIL is used as the request code.
            openOrder(item.logicalRef, item.stFicheRef, item.branch, item.sourceIndex, item.clientRef,
                    item.ficheNo, item.prompt, null, null, RequestCodes.DETAIL);
        }
    }

    @Override
    protected void openOrder(int clientCode, int billNo, int billType, int subType, int billNoReference, String referenceNo, String billName, String barcode, String guid, int detailActivityResult) {
        Intent intent = new Intent(activity, ShippingOrderFromEscrowDetailActivity.class);
        intent.putExtra("Trcode",trCode);
        intent.putExtra("Iocode",pageNumber);
        intent.putExtra("Moduleref",resultCode);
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
    protected void initState() {
        pageNumber = ScanSettings.ESCROW;
    }

    @Override
    protected void initIntentData() {
        listViewName = "ShippingOrderFromEscrowListActivity-ListView";
    }

    @Override
    protected void initAdapters() {
        resultCode = 126;
    }
}
