/*
 * Completion callback for OrderRotaForReservedBarcodesDialogActivity; it checks the scanned
 * barcode before confirming a rota row for reserved barcodes. A LOT barcode confirms with
 * scannedCode. An ITEM barcode confirms with rota.code, but only when its item and variant
 * references equal the row's. Every other kind stops with the result_77 warning. It reads ficheNo,
 * rotaRows, scannedBarcode and scannedCode from the activity at the moment onComplete runs, so the
 * activity must fill them first.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import app.orders.enums.BarcodeKind;
import app.orders.model.ItemRow;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

class ReservedBarcodesRotaListener implements OrderRotaForReservedBarcodesDialogActivity.OnCompleteListener {

    /**
     * Its activity field gives the context that the warning dialogs use.
     */
    final OrderRotaForReservedBarcodesDialogActivity activity;
    final ItemRow rota;

    ReservedBarcodesRotaListener(final OrderRotaForReservedBarcodesDialogActivity activity,
                                 final ItemRow rota) {
        this.activity = activity;
        this.rota = rota;
    }

    @Override
    public void onComplete() {
        // Only LOT and ITEM barcodes can lead to a confirmation; any other kind returns after a
        // warning.
        if (activity.barcodeInfo.barcodeKind != BarcodeKind.LOT) {
            if (activity.barcodeInfo.barcodeKind != BarcodeKind.ITEM) {
                DialogHelper.showMessage(activity.context, R.string.warning, R.string.result_77);
                return;
            } else if (activity.barcodeInfo.itemRef != rota.itemRef || activity.barcodeInfo.variantRef != rota.variantRef) {
                // Item barcode must match the rota's references
                DialogHelper.showMessage(activity.context, R.string.warning, R.string.message_59);
                return;
            }
            // A matching item barcode confirms with the rota's stored code, not with the scanned
            // text.
            activity.applyBarcodeToRows(activity.route, activity.restParameters, rota, rota.barcode);
        } else {
            // Lot barcodes skip the reference check and pass the scanned code straight to
            // confirmRota.
            activity.applyBarcodeToRows(activity.route, activity.restParameters, rota, activity.barcodeValue);
        }
    }
}
