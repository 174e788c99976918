/*
 * Runs when the reserved-barcodes rota dialog completes, picking the barcode to apply to the
 * captured row from the kind in the activity's barcode info, or warning and applying nothing.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import app.orders.model.ItemRow;
import app.constants.ShortStatus;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

class OrderRotaForReservedBarcodesCallback implements OrderRotaForReservedBarcodesDialogActivity.OnCompleteListener {

    final OrderRotaForReservedBarcodesDialogActivity activity;
    final ItemRow rota;

    OrderRotaForReservedBarcodesCallback(OrderRotaForReservedBarcodesDialogActivity activity, ItemRow rota) {
        this.activity = activity;
        this.rota = rota;
    }

    @Override
    public void onComplete() {
        String barcode;
        // A pending kind takes the activity's barcode value without further checks; any kind other
        // than pending or closed ends at the result_77 warning.
        if (activity.barcodeInfo.barcodeKind.intValue() != ShortStatus.pending) {
            if (activity.barcodeInfo.barcodeKind.intValue() != ShortStatus.closed) {
                DialogHelper.showMessage(activity.context, R.string.warning, R.string.result_77);
                return;
            }
            // A closed kind needs matching item and variant refs, otherwise message_59 is shown;
            // when both match, the row's stored barcode is applied.
            if (activity.barcodeInfo.itemRef.intValue() != rota.itemRef || activity.barcodeInfo.variantRef.intValue() != rota.variantRef) {
                DialogHelper.showMessage(activity.context, R.string.warning, R.string.message_59);
                return;
            }
            barcode = rota.barcode;
        } else {
            barcode = activity.barcodeValue;
        }
        activity.applyBarcodeToRows(activity.route, activity.restParameters, rota, barcode);
    }
}
