/*
 * Builds a menu screen for buying tasks as a grid of cards. Each card appears only when the static
 * OrderSelectionState.permissions holds that card's right code, and each builds an explicit intent for its
 * own activity class when tapped. The overridden onCreateView inflates the layout, then runs findViews,
 * setClickListeners and showAllowedCards in that order, because the later two read the fields
 * findViews fills. Rights are read only while the view is being built, so a change to userRights
 * appears only once the view is built again.
 */
package app.home.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.cardview.widget.CardView;

import androidx.fragment.app.Fragment;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.Buying.BuyingOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingOrderPicking.BuyingOrderPickingListActivity;
import tr.com.zentanex.pronicdeysdroid.Activities.OrderActivities.BuyingActivities.BuyingReturn.BuyingReturnOrderListActivity;
import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.R;

public class BuyingMenuFragment extends Fragment {

    private Context context;
    private View rootView;

    private GridLayout cardGrid;
    private CardView buyingOrderCard, buyingReturnOrderCard, buyingOrderPickingCard;

    /**
     * Empties the grid and re-adds only the permitted cards, so the on-screen order follows the
     * order of these checks. For example, rights {101, 132} show the order card, then the picking
     * card, with no return card. Without any of the three codes the grid stays empty.
     */
    private void showAllowedCards() {
        cardGrid.removeAllViews();

        if (OrderSelectionState.permissions.contains(101))
            cardGrid.addView(buyingOrderCard);

        if (OrderSelectionState.permissions.contains(102))
            cardGrid.addView(buyingReturnOrderCard);

        if (OrderSelectionState.permissions.contains(132))
            cardGrid.addView(buyingOrderPickingCard);
    }

    private void setClickListeners() {
        buyingOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BuyingOrderListActivity.class);
                startActivity(intent);
            }
        });

        buyingReturnOrderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BuyingReturnOrderListActivity.class);
                startActivity(intent);
            }
        });

        buyingOrderPickingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BuyingOrderPickingListActivity.class);
                startActivity(intent);
            }
        });
    }

    private void findViews() {
        cardGrid = rootView.findViewById(R.id.buyingGridLayout);
        buyingOrderCard = rootView.findViewById(R.id.buyingOrderCardView);
        buyingReturnOrderCard = rootView.findViewById(R.id.buyingReturnOrderCardView);
        buyingOrderPickingCard = rootView.findViewById(R.id.buyingOrderPickingCardView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_buying, container, false);

        // Kept in a field because the click handlers build their intents later, after this method
        // has returned.
        context = inflater.getContext();

        findViews();
        setClickListeners();
        showAllowedCards();

        return rootView;
    }
}
