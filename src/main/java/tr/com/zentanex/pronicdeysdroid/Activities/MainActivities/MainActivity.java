/*
 * Shows one tab per selected order module, each backed by the fragment for that order type, under
 * a toolbar whose title follows the selected tab. onCreate builds the pager adapter, wires it to
 * the tab bar, then tags each tab with its order type. The adapter and the title lookup both read
 * those tags, so tag order decides which fragment each position shows. The tab count comes from
 * the shared OrderSelectionState.modules collection. Each resume asks the shared scanner to check
 * its connection, and the exit menu item returns to the login screen.
 */
package tr.com.zentanex.pronicdeysdroid.Activities.MainActivities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import app.constants.OrderTypes;
import app.ui.menu.BuyingFragment;
import app.ui.menu.GeneralFragment;
import app.ui.menu.PlannedProductionFragment;
import app.ui.menu.ProductionFragment;
import app.ui.menu.SalesFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import tr.com.zentanex.pronicdeysdroid.Common.OrderSelectionState;
import tr.com.zentanex.pronicdeysdroid.Common.AppSettings;
import tr.com.zentanex.pronicdeysdroid.R;

public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private AppBarLayout appBar;
    private TabLayout tabLayout;
    private Activity activity;
    private TabPagerAdapter pagerAdapter;
    private Toolbar toolbar;

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        bindViews();
        setSupportActionBar(toolbar);
        viewPager.setAdapter(pagerAdapter);
        // Creates one tab per adapter position, so setupTabs must come after this call because it
        // tags the tabs created here.
        tabLayout.setupWithViewPager(viewPager);
        disableAppBarScrolling();
        addTabListener();
        // TabPagerAdapter.getItem reads the tags set here, so they must be in place before the
        // pager first asks for a fragment.
        setupTabs();
        // The listener was added after tab 0 was already selected, so it does not fire for that
        // tab and the first title is set here. For example, with modules holding SALES and
        // GENERAL, tab 0 is tagged SALES and the title becomes the sales string.
        if(tabLayout.getTabCount() > 0) activity.setTitle(getTabTitle((Integer) tabLayout.getTabAt(0).getTag()));
    }

    /**
     * Gives each selected type the next free tab position in this fixed order, whatever order the
     * types were selected in, and stores the type as the tab's tag. The adapter's count is the
     * size of modules, so every tab is filled only while each module is one of these five
     * types.
     */
    private void setupTabs() {
        int tabIndex = 0;

        if (OrderSelectionState.modules.contains(OrderTypes.BUYING)) {
            tabLayout.getTabAt(tabIndex).setIcon(R.drawable.buying);
            tabLayout.getTabAt(tabIndex).setTag(OrderTypes.BUYING);
            tabIndex++;
        }

        if (OrderSelectionState.modules.contains(OrderTypes.SALES)) {
            tabLayout.getTabAt(tabIndex).setIcon(R.drawable.sales);
            tabLayout.getTabAt(tabIndex).setTag(OrderTypes.SALES);
            tabIndex++;
        }

        if (OrderSelectionState.modules.contains(OrderTypes.PRODUCTION)) {
            tabLayout.getTabAt(tabIndex).setIcon(R.drawable.production);
            tabLayout.getTabAt(tabIndex).setTag(OrderTypes.PRODUCTION);
            tabIndex++;
        }

        if (OrderSelectionState.modules.contains(OrderTypes.PLANNED_PRODUCTION)) {
            tabLayout.getTabAt(tabIndex).setIcon(R.drawable.plannig_production);
            tabLayout.getTabAt(tabIndex).setTag(OrderTypes.PLANNED_PRODUCTION);
            tabIndex++;
        }

        if (OrderSelectionState.modules.contains(OrderTypes.GENERAL)) {
            tabLayout.getTabAt(tabIndex).setIcon(R.drawable.general);
            tabLayout.getTabAt(tabIndex).setTag(OrderTypes.GENERAL);
        }
    }

    // Maps the order type stored in a tab's tag to its title
    private int getTabTitle(int orderType) {
        // These codes must match the OrderTypes values tagged in setupTabs and the codes in
        // TabPagerAdapter. Here GENERAL comes before PLANNED_PRODUCTION, which differs from the
        // tab order. Any other value falls back to the app name.
        switch (orderType) {
            case OrderTypes.BUYING:
                return R.string.buying;
            case OrderTypes.SALES:
                return R.string.sales;
            case OrderTypes.PRODUCTION:
                return R.string.production;
            case OrderTypes.GENERAL:
                return R.string.general;
            case OrderTypes.PLANNED_PRODUCTION:
                return R.string.planning_production;
        }
        return R.string.app_name;
    }

    /**
     * Keeps the toolbar title in step with the tab by mapping each newly selected tab's tag
     * through getTabTitle. Unselect and reselect need no action, since the title already matches.
     */
    private void addTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                activity.setTitle(getTabTitle((Integer) tab.getTag()));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void bindViews() {

        // The adapter is made here, before onCreate hands it to the pager, and it reads tabLayout
        // only later, when fragments are requested.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        toolbar = findViewById(R.id.toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including the first start, so the scanner
        // connection is checked again after any other screen.
        AppSettings.scanner.checkConnection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The shared main menu also carries the price totals item, and removing it keeps it off
        // this screen.
        menu.removeItem(R.id.priceTotalsMenuItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.exit) {
            // CLEAR_TOP finishes the activities stacked above an existing LoginActivity and hands
            // it this intent with the Exit flag. This activity also finishes itself, and super's
            // result is still returned.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Exit", true);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps in a fresh AppBarLayout.Behavior whose drag callback always refuses, so dragging on
     * the app bar itself never collapses or expands it. The cast needs the app bar's parent to be
     * a CoordinatorLayout.
     */
    private void disableAppBarScrolling() {

        if (appBar.getLayoutParams() != null) {

            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            AppBarLayout.Behavior appBarLayoutBehaviour = new AppBarLayout.Behavior();
            appBarLayoutBehaviour.setDragCallback(new AppBarLayout.Behavior.DragCallback() {@Override public boolean canDrag(AppBarLayout appBarLayout) {return false;}});
            layoutParams.setBehavior(appBarLayoutBehaviour);
        }
    }

    /**
     * Builds the fragment for each position from the order type tagged on that tab.
     * FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem runs only
     * for positions whose fragment does not exist yet.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int index) {

            int orderType = (int)tabLayout.getTabAt(index).getTag();

            // Falls through to null when the tagged type is not among the selected modules or is
            // none of the five known types.
            if (OrderSelectionState.modules.contains(orderType)) {

                if (orderType == OrderTypes.BUYING) {
                    return new BuyingFragment();
                } else if (orderType == OrderTypes.SALES) {
                    return new SalesFragment();
                } else if (orderType == OrderTypes.PRODUCTION) {
                    return new ProductionFragment();
                } else if (orderType == OrderTypes.GENERAL) {
                    return new GeneralFragment();
                } else if (orderType == OrderTypes.PLANNED_PRODUCTION) {
                    return new PlannedProductionFragment();
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            // One page per module, and this count must match the tabs that setupTabs tags, since
            // getItem reads a tag for every position.
            return OrderSelectionState.modules.size();
        }
    }
}
