/*
 * Runs after OrderRotaByFefoFifoDialogActivity completes and decides whether the scanned barcode
 * may confirm the given rota row. A lot barcode confirms with the scanned code itself. An item
 * barcode must carry the rota's item and variant references, and then confirms with the rota's own
 * code. Any other kind is refused with a warning. The activity's scannedBarcode, scannedCode,
 * ficheNo and rotaRows are read when the call happens, so they must already be set.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import app.orders.enums.BarcodeKind;
import app.orders.model.ItemRow;

import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.R;

class FefoFifoRotaListener implements OrderRotaByFefoFifoDialogActivity.FefoFifoRotaCallback {

    /**
     * Also supplies activity.activity, which serves as the context for warning dialogs.
     */
    final OrderRotaByFefoFifoDialogActivity activity;
    final ItemRow rota;

    FefoFifoRotaListener(final OrderRotaByFefoFifoDialogActivity activity, final ItemRow rota) {
        this.activity = activity;
        this.rota = rota;
    }

    @Override
    public void onSuccess() {
        // Kinds other than LOT and ITEM go no further than the result_77 warning.
        if (activity.barcodeLookup.barcodeKind != BarcodeKind.LOT) {
            if (activity.barcodeLookup.barcodeKind != BarcodeKind.ITEM) {
                DialogHelper.showMessage(activity.activity, R.string.warning, R.string.result_77);
                return;
            } else if (activity.barcodeLookup.itemRef != rota.itemRef || activity.barcodeLookup.variantRef != rota.variantRef) {
                // Item barcode must match the rota's references
                DialogHelper.showMessage(activity.activity, R.string.warning, R.string.message_59);
                return;
            }
            // An item barcode carries no lot text, so the rota row's own code is confirmed
            // instead.
            activity.submitBarcode(activity.route, activity.restParameters, rota, rota.barcode);
        } else {
            // A lot barcode confirms with the exact code that was scanned.
            activity.submitBarcode(activity.route, activity.restParameters, rota, activity.currentBarcode);
        }
    }
}
