/*
 * Runs when the FEFO/FIFO rota dialog reports success, choosing which barcode to submit for the
 * captured row from the lookup's barcode kind, or warning and submitting nothing.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import app.orders.model.ItemRow;
import app.constants.ShortStatus;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

class OrderRotaByFefoFifoCallback implements OrderRotaByFefoFifoDialogActivity.FefoFifoRotaCallback {

    final OrderRotaByFefoFifoDialogActivity activity;
    final ItemRow rota;

    OrderRotaByFefoFifoCallback(OrderRotaByFefoFifoDialogActivity activity, ItemRow rota) {
        this.activity = activity;
        this.rota = rota;
    }

    @Override
    public void onSuccess() {
        String barcode;
        // A pending kind uses the activity's current barcode without checks; any kind other than
        // pending or closed stops at the result_77 warning.
        if (activity.barcodeLookup.barcodeKind.intValue() != ShortStatus.pending) {
            if (activity.barcodeLookup.barcodeKind.intValue() != ShortStatus.closed) {
                DialogHelper.showMessage(activity.activity, R.string.warning, R.string.result_77);
                return;
            }
            // For a closed kind both item and variant must match the row, and the row's own
            // barcode is then submitted instead of the scanned one.
            if (activity.barcodeLookup.itemRef.intValue() != rota.itemRef || activity.barcodeLookup.variantRef.intValue() != rota.variantRef) {
                DialogHelper.showMessage(activity.activity, R.string.warning, R.string.message_59);
                return;
            }
            barcode = rota.barcode;
        } else {
            barcode = activity.currentBarcode;
        }
        activity.submitBarcode(activity.route, activity.restParameters, rota, barcode);
    }
}
