/*
 * Runs a multi-step selection wizard. Boolean extras from the launching intent decide which
 * selection fragments become steps and which of them must have a value. The fragments go into an
 * ordered list and are shown one at a time in a single container. Next and previous move an index
 * through that list, and some selections are copied forward to the following step. On the last
 * step the start button reads every step's selection, shows a warning for each missing required
 * value, and when nothing fails returns all values as extras with WIZARD_OK. onCreate must read
 * the extras and build the steps before it shows the first step and sets the buttons.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.CommonActivities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.orders.enums.ResultCodes;
import app.ui.selection.BaseSelectionFragment;
import app.ui.selection.BranchWarehouseFragment;
import app.ui.selection.ClientSelectionFragment;
import app.ui.selection.LocationSelectionFragment;
import app.ui.selection.PayPlanSelectionFragment;
import app.ui.selection.TradeGroupFragment;
import app.ui.selection.VehicleSelectionFragment;

import java.util.ArrayList;

import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.Common.DialogHelper;
import tr.com.zentanex.pronicdeysdroid.Common.SpinnerAutoCompleteTextView;
import tr.com.zentanex.pronicdeysdroid.R;

public class NewOrderWizardActivity extends AppCompatActivity {
    /**
     * Keys of the CTRL extras: each decides whether a step is added to the wizard at all.
     */
    private static final String h_CTRL_Warehouse = "Warehouse";
    private static final String h_CTRL_SourceWarehouse = "SourceWarehouse";
    private static final String h_CTRL_TargetWarehouse = "TargetWarehouse";
    private static final String h_CTRL_Vehicle = "Vehicle";
    private static final String h_CTRL_Client = "Client";
    private static final String h_CTRL_Payplan = "Payplan";
    private static final String h_CTRL_TradeGroup = "TradeGroup";
    private static final String h_CTRL_SourceAndTargetLocation = "SourceAndTargetLocation";

    /**
     * Keys of the Required extras: each decides whether a shown step must have a selection before
     * the wizard can finish, and each defaults to its matching CTRL flag.
     */
    private static final String h_RequiredWarehouse = "RequiredWarehouse";
    private static final String h_RequiredVehicle = "RequiredVehicle";
    private static final String h_RequiredClient = "RequiredClient";
    private static final String h_RequiredPayplan = "RequiredPayplan";
    private static final String h_RequiredTradeGroup = "RequiredTradeGroup";
    private static final String h_RequiredSourceAndTargetLocation = "RequiredSourceAndTargetLocation";

    /**
     * Keys under which the collected selections are returned to the caller in the result intent.
     */
    private static final String h_BranchAndSourceindexIsLocked = "BranchAndSourceindexIsLocked";

    private static final String h_IsSelectionMode = "IsSelectionMode";

    private static final String h_Branch = "Branch";
    private static final String h_BranchName = "BranchName";

    private static final String h_Sourceindex = "Sourceindex";
    private static final String h_SourceName = "SourceName";

    private static final String h_Destbranch = "Destbranch";
    private static final String h_Destindex = "Destindex";
    private static final String h_Vehicleref = "Vehicleref";
    private static final String h_Clientref = "Clientref";
    private static final String h_Paydefref = "Paydefref";
    private static final String h_TradeGroupref = "TradeGroupref";

    private static final String h_SourceLocationref = "SourceLocationref";
    private static final String h_TargetLocationref = "TargetLocationref";

    /**
     * Despite the name, warehouseRequired and the other two warehouse flags come from the CTRL
     * keys, so they only decide whether a warehouse step exists.
     */
    private boolean warehouseRequired;
    private boolean sourceWarehouseRequired;
    private boolean targetWarehouseRequired;
    private boolean clientRequested;
    private boolean vehicleRequested;
    private boolean payPlanRequested;
    private boolean tradeGroupRequested;
    private boolean sourceAndTargetLocationRequested;

    /**
     * warehouseLocked is read from the RequiredWarehouse key, and it makes an unselected branch or
     * warehouse block finishing in all three warehouse usage modes.
     */
    private boolean warehouseLocked;
    private boolean clientRequired;
    private boolean vehicleRequired;
    private boolean payPlanRequired;
    private boolean tradeGroupRequired;
    private boolean sourceAndTargetLocationRequired;

    private boolean selectionMode;

    /**
     * Values gathered when start is pressed. Branch and warehouse fields use -1 for no selection,
     * while the other refs are checked against 0.
     */
    private String branchName;
    private String sourceName;
    private int destBranch;
    private int destIndex;
    private int vehicleRef;
    private int branch;

    private int sourceIndex;

    private int clientRef;
    private boolean branchAndSourceIndexLocked;

    private int payDefRef;
    private int tradeGroupRef;
    private int sourceLocationRef;
    private int targetLocationRef;

    private Activity activity;
    /**
     * Steps are built once, and currentStepIndex is always a valid index into this list while a
     * step is shown.
     */
    private ArrayList<BaseSelectionFragment> steps;

    private FragmentTransaction fragmentTransaction;
    private int currentStepIndex = 0;

    private Button backButton;
    private Button previewButton;
    private Button nextButton;
    private Button startButton;

    /**
     * Used only for the first step, when the container is still empty, so the fragment is added
     * rather than replaced. The activity title follows the step's title.
     */
    private void addStep(BaseSelectionFragment fragment) {
        String stepTitle = fragment.getTitle();
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragmentContainer, fragment);
        fragmentTransaction.commit();
        activity.setTitle(stepTitle);
    }

    /**
     * Puts the stored fragment instance from steps back into the container, so the getters called
     * later on start read whatever that same instance holds.
     */
    private void replaceStep(BaseSelectionFragment fragment) {
        String stepTitle = fragment.getTitle();
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainer, fragment);
        fragmentTransaction.commit();
        activity.setTitle(stepTitle);
    }

    /**
     * Back finishes without calling setResult, so the caller receives a cancelled result and no
     * extras.
     */
    private void setupButtonListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example with three steps at index 2: the index drops to 1, step 1 is shown
                // again, next becomes visible, start is hidden and previous stays visible.
                if (currentStepIndex > 0) {
                    currentStepIndex--;
                    replaceStep(steps.get(currentStepIndex));
                }

                if (currentStepIndex == 0) {
                    previewButton.setVisibility(View.GONE);
                }

                // This else branch restores next after the user has stepped back from the last
                // step.
                if (currentStepIndex == (steps.size() - 1)) {
                    nextButton.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.GONE);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captured before the index moves, so this is the step being left, not the one
                // being entered.
                BaseSelectionFragment fragment = steps.get(currentStepIndex);

                if (currentStepIndex < (steps.size() - 1)) {
                    currentStepIndex++;
                    BaseSelectionFragment newFragment = steps.get(currentStepIndex);

                    // Carry selections of the previous step over to the next one
                    if (fragment instanceof ClientSelectionFragment && newFragment instanceof PayPlanSelectionFragment) {
                        // Only runs when the client step sits directly before the pay plan step;
                        // the client's payment ref then preselects the pay plan.
                        int selectedPaymentRef = ((ClientSelectionFragment) fragment).getSelectedPaymentRef();
                        ((PayPlanSelectionFragment) newFragment).setSelectedPayPlanRef(selectedPaymentRef);
                    }

                    // The step being left here is the pay plan step, so the whole list is scanned
                    // to find the client step. If there is no client step, no group is preset.
                    if (fragment instanceof PayPlanSelectionFragment && newFragment instanceof TradeGroupFragment) {
                        for (int i = 0; i < steps.size(); i++) {
                            Fragment stepFragment = steps.get(i);

                            if (stepFragment instanceof ClientSelectionFragment) {
                                int selectedTradeGroupRef = ((ClientSelectionFragment) stepFragment).getSelectedTradeGroupRef();
                                ((TradeGroupFragment) newFragment).setSelectedGroupRef(selectedTradeGroupRef);
                            }
                        }
                    }

                    // The chosen branch and warehouse refs are handed to the location step. This
                    // only happens when the warehouse step is directly before it, for example with
                    // only the warehouse and location steps requested.
                    if (fragment instanceof BranchWarehouseFragment && newFragment instanceof LocationSelectionFragment) {
                        int branch_r = ((BranchWarehouseFragment) fragment).getSelectedBranchRef();
                        int warehouse_r = ((BranchWarehouseFragment) fragment).getSelectedWarehouseRef();
                        ((LocationSelectionFragment) newFragment).setBranchAndSourceIndex(branch_r, warehouse_r);
                    }

                    // The setters above run before the fragment is put in the container, so it
                    // already holds the preset values when it is shown.
                    replaceStep(newFragment);
                }

                // Example with two steps: pressing next at index 0 moves to 1, which hides next,
                // shows start, and makes previous visible.
                if (currentStepIndex == (steps.size() - 1)) {
                    nextButton.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                }

                if (currentStepIndex > 0) {
                    previewButton.setVisibility(View.VISIBLE);
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These are reset before the scan so a value from an earlier start press cannot
                // remain when its step is absent. The other refs are not reset; they stay at their
                // field default of 0 when their step does not exist.
                branch = -1;
                sourceIndex = -1;
                destBranch = -1;
                destIndex = -1;
                branchName = null;
                sourceName = null;
                branchAndSourceIndexLocked = false;

                // The loop never stops at the first failure, so several warning dialogs can appear
                // from one press, one for each failed check.
                boolean canContinue = true;
                for (int i = 0; i < steps.size(); i++) {
                    Fragment fragment = steps.get(i);

                    if (fragment instanceof BranchWarehouseFragment) {
                        BranchWarehouseFragment branchWarehouseFragment = (BranchWarehouseFragment) fragment;
                        // The usage mode was fixed in buildSteps: 0 is the single warehouse step
                        // with names and lock, 1 is the source warehouse and 2 is the target
                        // warehouse.
                        int usageMode = branchWarehouseFragment.getUsageMode();

                        // Only mode 0 sets the names and the lock flag; in modes 1 and 2 they keep
                        // the null and false set above.
                        if (usageMode == 0) {
                            branch = branchWarehouseFragment.getSelectedBranchRef();
                            sourceIndex = branchWarehouseFragment.getSelectedWarehouseRef();
                            branchName = branchWarehouseFragment.getSelectedBranchName();
                            sourceName = branchWarehouseFragment.getSelectedWarehouseName();
                            branchAndSourceIndexLocked = branchWarehouseFragment.isLockChecked();

                            // A -1 branch or warehouse only stops the wizard when warehouseLocked
                            // is set; otherwise -1 is returned as is.
                            if (warehouseLocked && (branch == -1 || sourceIndex == -1)) {
                                canContinue = false;
                                DialogHelper.showMessage(activity, R.string.warning, R.string.message_3);
                            }
                        } else if (usageMode == 1) {
                            branch = branchWarehouseFragment.getSelectedBranchRef();
                            sourceIndex = branchWarehouseFragment.getSelectedWarehouseRef();

                            if (warehouseLocked && (branch == -1 || sourceIndex == -1)) {
                                canContinue = false;
                                DialogHelper.showMessage(activity, R.string.warning, R.string.message_7);
                            }
                        } else if (usageMode == 2) {
                            // The target warehouse fills destBranch and destIndex, so a source
                            // step and a target step can both be present without overwriting each
                            // other.
                            destBranch = branchWarehouseFragment.getSelectedBranchRef();
                            destIndex = branchWarehouseFragment.getSelectedWarehouseRef();
                            if (warehouseLocked && (destBranch == -1 || destIndex == -1)) {
                                canContinue = false;
                                DialogHelper.showMessage(activity, R.string.warning, R.string.message_8);
                            }
                        }
                    } else if (fragment instanceof VehicleSelectionFragment) {
                        vehicleRef = ((VehicleSelectionFragment) fragment).getSelectedRef();
                        // A vehicle ref of 0 counts as no selection.
                        if (vehicleRequired && vehicleRef == 0) {
                            canContinue = false;
                            DialogHelper.showMessage(activity, R.string.warning, R.string.message_5);
                        }
                    } else if (fragment instanceof ClientSelectionFragment) {
                        clientRef = ((ClientSelectionFragment) fragment).getSelectedClientRef();
                        if (clientRequired && clientRef == 0) {
                            canContinue = false;
                            DialogHelper.showMessage(activity, R.string.warning, R.string.message_4);
                        }
                    } else if (fragment instanceof PayPlanSelectionFragment) {
                        payDefRef = ((PayPlanSelectionFragment) fragment).getSelectedPayPlanRef();

                        if (payPlanRequired && payDefRef == 0) {
                            canContinue = false;
                            DialogHelper.showMessage(activity, R.string.warning, R.string.message_16);
                        }
                    } else if (fragment instanceof TradeGroupFragment) {
                        tradeGroupRef = ((TradeGroupFragment) fragment).getSelectedGroupRef();

                        if (tradeGroupRequired && tradeGroupRef == 0) {
                            canContinue = false;
                            DialogHelper.showMessage(activity, R.string.warning, R.string.message_62);
                        }
                    } else if (fragment instanceof LocationSelectionFragment) {
                        sourceLocationRef = ((LocationSelectionFragment) fragment).getSourceLocationRef();
                        targetLocationRef = ((LocationSelectionFragment) fragment).getTargetLocationRef();

                        // Both location checks are independent. Example: with both refs 0, the
                        // first check fails and, since 0 equals 0, the second fails too, so two
                        // dialogs appear. With source 5 and target 5, only the second check fails.
                        if (sourceAndTargetLocationRequired && (sourceLocationRef == 0 || targetLocationRef == 0)) {
                            canContinue = false;
                            DialogHelper.showMessage(activity, R.string.warning, R.string.message_54);
                        }

                        if (sourceAndTargetLocationRequired && sourceLocationRef == targetLocationRef) {
                            canContinue = false;
                            DialogHelper.showMessage(activity, R.string.warning, R.string.message_55);
                        }
                    }
                }

                // All values are returned even for steps that were not shown, as -1 or 0, so the
                // caller must tell from its own request which ones mean something.
                if (canContinue) {
                    Intent result = new Intent();

                    result.putExtra(h_Branch, branch);
                    result.putExtra(h_Sourceindex, sourceIndex);
                    result.putExtra(h_Destbranch, destBranch);
                    result.putExtra(h_Destindex, destIndex);
                    result.putExtra(h_Vehicleref, vehicleRef);
                    result.putExtra(h_Clientref, clientRef);
                    result.putExtra(h_Paydefref, payDefRef);
                    result.putExtra(h_TradeGroupref, tradeGroupRef);
                    result.putExtra(h_SourceLocationref, sourceLocationRef);
                    result.putExtra(h_TargetLocationref, targetLocationRef);
                    result.putExtra(h_BranchAndSourceindexIsLocked, branchAndSourceIndexLocked);

                    // Branch and warehouse names are returned only in selection mode, matching the
                    // lock option, which is also only offered in that mode.
                    if (selectionMode) {
                        result.putExtra(h_BranchName, branchName);
                        result.putExtra(h_SourceName, sourceName);
                    }

                    setResult(ResultCodes.WIZARD_OK, result);
                    finish();
                }
            }
        });
    }

    private void bindViews() {
        backButton = (Button) findViewById(R.id.backButton);
        previewButton = (Button) findViewById(R.id.previewButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        startButton = (Button) findViewById(R.id.startButton);
    }

    /**
     * Each Required flag defaults to its CTRL flag. Example: CTRL Client true with no
     * RequiredClient extra gives clientRequired true, while a hidden step is never required unless
     * the caller explicitly sets it.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        warehouseRequired = intent.getBooleanExtra(h_CTRL_Warehouse, false);
        sourceWarehouseRequired = intent.getBooleanExtra(h_CTRL_SourceWarehouse, false);
        targetWarehouseRequired = intent.getBooleanExtra(h_CTRL_TargetWarehouse, false);
        vehicleRequested = intent.getBooleanExtra(h_CTRL_Vehicle, false);
        clientRequested = intent.getBooleanExtra(h_CTRL_Client, false);
        payPlanRequested = intent.getBooleanExtra(h_CTRL_Payplan, false);
        tradeGroupRequested = intent.getBooleanExtra(h_CTRL_TradeGroup, false);
        sourceAndTargetLocationRequested = intent.getBooleanExtra(h_CTRL_SourceAndTargetLocation, false);

        warehouseLocked = intent.getBooleanExtra(h_RequiredWarehouse, warehouseRequired);
        vehicleRequired = intent.getBooleanExtra(h_RequiredVehicle, vehicleRequested);
        clientRequired = intent.getBooleanExtra(h_RequiredClient, clientRequested);
        payPlanRequired = intent.getBooleanExtra(h_RequiredPayplan, payPlanRequested);
        tradeGroupRequired = intent.getBooleanExtra(h_RequiredTradeGroup, tradeGroupRequested);
        sourceAndTargetLocationRequired = intent.getBooleanExtra(h_RequiredSourceAndTargetLocation, sourceAndTargetLocationRequested);
        selectionMode = intent.getBooleanExtra(h_IsSelectionMode, false);
    }

    /**
     * With exactly one step, start is shown at once and next is hidden; with more, only next is
     * shown. Previous is not changed here.
     */
    private void updateButtonVisibility() {
        nextButton.setVisibility(steps.size() > 1 ? View.VISIBLE : View.GONE);
        startButton.setVisibility(steps.size() == 1 ? View.VISIBLE : View.GONE);

        if (selectionMode) {
            startButton.setText(R.string.ok);
        }
    }

    /**
     * The step order is fixed: warehouse or source warehouse, then target warehouse, vehicle,
     * client, pay plan, trade group, location. The carry-over in the next handler depends on this
     * order. At least one CTRL flag must be true, because onCreate reads steps.get(0) and an empty
     * list throws.
     */
    private void buildSteps() {
        steps = new ArrayList<BaseSelectionFragment>();

        // The plain warehouse step and the source warehouse step never both appear; when both
        // flags are set, warehouseRequired wins.
        if (warehouseRequired) {
            BranchWarehouseFragment stepFragment = new BranchWarehouseFragment();

            stepFragment.setTitle(getString(R.string.select_warehouse));
            stepFragment.setUsageMode(0);
            // The lock option is offered only in selection mode, and it is read back through
            // isLockChecked in usage mode 0.
            stepFragment.setLockAllowed(selectionMode);

            steps.add(stepFragment);
        } else if (sourceWarehouseRequired) {
            BranchWarehouseFragment stepFragment = new BranchWarehouseFragment();

            stepFragment.setTitle(getString(R.string.select_source_warehouse));
            stepFragment.setUsageMode(1);

            steps.add(stepFragment);
        }

        if (targetWarehouseRequired) {
            BranchWarehouseFragment stepFragment = new BranchWarehouseFragment();

            stepFragment.setTitle(getString(R.string.select_target_warehouse));
            stepFragment.setUsageMode(2);

            steps.add(stepFragment);
        }

        if (vehicleRequested) {
            BaseSelectionFragment stepFragment = new VehicleSelectionFragment();

            stepFragment.setTitle(getString(R.string.select_vehicle));

            steps.add(stepFragment);
        }

        if (clientRequested) {
            BaseSelectionFragment stepFragment = new ClientSelectionFragment();

            stepFragment.setTitle(getString(R.string.select_client));

            steps.add(stepFragment);
        }

        if (payPlanRequested) {
            BaseSelectionFragment stepFragment = new PayPlanSelectionFragment();

            stepFragment.setTitle(getString(R.string.select_payment_plan));

            steps.add(stepFragment);
        }

        if (tradeGroupRequested) {
            BaseSelectionFragment stepFragment = new TradeGroupFragment();

            stepFragment.setTitle(getString(R.string.select_trade_group));

            steps.add(stepFragment);
        }

        if (sourceAndTargetLocationRequested) {
            BaseSelectionFragment stepFragment = new LocationSelectionFragment();

            stepFragment.setTitle(getString(R.string.select_source_and_target_location));

            steps.add(stepFragment);
        }
    }

    // Clears focus from an auto-complete field when the user touches outside of it
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a touch-down is examined, and only when the focused view is a
        // SpinnerAutoCompleteTextView. The touch is tested against the field's parent bounds, so
        // touches on the parent's area do not clear focus.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof SpinnerAutoCompleteTextView) {
                View bounderyParent = view;

                if (view.getParent() instanceof View) {
                    bounderyParent = (View) view.getParent();
                }

                Rect rect = new Rect();
                bounderyParent.getGlobalVisibleRect(rect);
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    view.clearFocus();
                }
            }
        }

        // The event is always passed on to the normal dispatch, whether or not focus was cleared.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_order_wizard);
        activity = this;

        // Listeners can be attached before the steps exist because they read steps only when
        // clicked. readIntentExtras must run before buildSteps, and updateButtonVisibility needs
        // the built list.
        bindViews();
        setupButtonListeners();
        readIntentExtras();
        buildSteps();
        // A recreated wizard starts again at the first step, which replaces the restored one
        if (savedInstanceState == null) {
            addStep(steps.get(currentStepIndex));
        } else {
            replaceStep(steps.get(currentStepIndex));
        }
        updateButtonVisibility();

        // The shared hardware barcode reader stays disabled while the wizard runs; the packet
        // dialog enables it again in its onResume.
        AppSettings.scanner.stop();
    }
}
