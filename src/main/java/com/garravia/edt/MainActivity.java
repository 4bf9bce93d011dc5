/*
 * Sets up the app's main screen, or hands off to school selection when no school is chosen yet.
 * Once set up, it registers itself with the shared EDTManager, builds the navigation drawer, the
 * page manager and the action bar manager, and then starts the pages. When a group is picked, it
 * is saved in Settings and loaded through EDTManager, and the view returns to the home page.
 * Resume and configuration changes both re-measure the screen into Util before the page manager
 * and the menu are told. Key presses go to the drawer, to search, or to the back handling.
 */
package com.garravia.edt;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.garravia.edt.exception.ExceptionHandler;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.FishView;

/**
 * Main activity
 */
public class MainActivity extends ActionBarActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    // ----------------------------
    // ---- Sliding Drawer stuff --
    // ----------------------------

    private CharSequence mTitle;

    private CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationMenu menu;
    private View menuView;

    // ----------------------------------------
    // ---- Pages and managers ----
    // ----------------------------------------

    private PageManager pageManager;
    private ActionBarManager actionBarManager;
    private AdManager adManager;

    // ---------------------------
    // --- State of application --
    // ---------------------------
    private int currentFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no school selected (-1), the selection activity is started and this one finishes.
        // It returns before setContentView, so none of the fields below are initialised in that
        // case.
        if (Settings.getSelectedSchool() == -1) {
            startActivity(new Intent(this, SchoolSelectionActivity.class));
            finish();
            return;
        }

        // The theme is applied before setContentView, so the inflated layout uses it.
        setTheme(Settings.getTheme());

        if (Settings.getTheme() == R.style.Theme_EDTStyle_Dark) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        setContentView(R.layout.main);

        // EDTManager reports load results through this activity and reads getActionBarManager() in
        // its callbacks. That field is only assigned further down in this method.
        GarraVia.getEDTManager().setActivity(this);

        // Both titles start as the activity title. The later setTitle(R.string.app_name) goes
        // through the CharSequence override and replaces mTitle.
        mTitle = mDrawerTitle = getTitle();

        // Menu
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menu = new NavigationMenu(this);
        menuView = findViewById(R.id.left_drawer);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Opening or closing the drawer invalidates the options menu, so the action bar items are
        // rebuilt for the new state.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(mDrawerToggle);

        // Page manager
        pageManager = new PageManager(this);


        // Fullscreen
        if (Settings.getFullscreen())
            Util.setFullscreen(this, true);

        // ---- Actionbar

        // Title
        setTitle(R.string.app_name);

        actionBarManager = new ActionBarManager(this);


        pageManager.start();

        // ---- Ads

        adManager = new AdManager();

        // The handler becomes the default for every thread. It is installed at the end of
        // onCreate, so uncaught exceptions thrown earlier in this method don't reach it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // This only applies to school 1 with comp 20, and only while Time.get() is below a fixed
        // value. Math.random() returns a value in [0, 1), so the extra activity opens about one
        // time in five.
        if (Settings.getSelectedSchool() == 1 && Settings.getSelectedComp() == 20 && Time.get() < 1395874799 && Math.random() > 0.8) {
            startActivity(new Intent(this, PolymafiaActivity.class));
        }

        // Fishes shown during a fixed period
        if (Time.get() >= 1396303200 && Time.get() <= 1396389599) {
            // Seven FishView instances are added to the fishes container.
            final ViewGroup container = (ViewGroup) findViewById(R.id.fishes);
            for (int i = 0; i < 7; i++) {
                container.addView(new FishView(this));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is passed to the action bar manager before the items are inflated into it.
        actionBarManager.setMenu(menu);
        // Inflating menu layout
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Defines what to do when an item in the ActionBar is clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the item first. If it consumes the item (the home button), the
        // action bar manager is not asked.
        return mDrawerToggle.onOptionsItemSelected(item) || actionBarManager.menuItemClick(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // This override records the title in mTitle. The String overload below only sets the
        // action bar title and leaves mTitle unchanged.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Called when a comp is selected
     *
     * @param compID the comp's id
     */
    public void onCompSelected(final int compID) {
        Settings.setSelectedComp(compID);
    }

    /**
     * Called when a group is selected
     *
     * @param groupID the group's id
     * @param groupName the group's name
     */
    public void onGroupSelected(final int groupID, final String groupName) {
        // The selection is saved in Settings first. EDTManager.setGroup then clears the pages and
        // starts loading, and only after that does the view switch to the home page and the action
        // bar and menu refresh.
        Settings.setSelectedGroup(groupID, groupName);

        GarraVia.getEDTManager().setGroup(groupID, groupName);

        pageManager.goToPage(PageManager.HOME_PAGE);
        actionBarManager.update();
        menu.update(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        adManager.requestAd(this);
        // configurationChanged runs again with the current configuration, so the screen
        // measurements are refreshed on every resume, even without a configuration change
        // callback.
        configurationChanged(getResources().getConfiguration());
    }

    // -----------------------
    // ---- Other methods ----
    // -----------------------

    /**
     * Sets the Action Bar's title
     *
     * @param title the new title
     */
    public void setTitle(final String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationChanged(newConfig);
    }

    private void configurationChanged(final Configuration config) {
        Log.log(TAG, "Configuration changed");

        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(config);

        // Measuring comes first, so Util already holds the new width, height and landscape flag
        // when the page manager and the menu are notified.
        measure(config);

        pageManager.orientationChanged();
        menu.update(this);
    }

    public void showEDTPages() {
    }

    public void hideEDTPages() {
    }

    /**
     * Called when all favorites are deleted
     */
    public void onFavoritesDeleted() {
        menu.removeAllFavorites();
        actionBarManager.update();
    }

    /**
     * Measures the display
     *
     * @param config the configuration
     */
    public void measure(final Configuration config) {
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Util.setScreenWidth(dm.widthPixels);
        Util.setScreenHeight(dm.heightPixels);
        // Only ORIENTATION_LANDSCAPE counts as landscape. Any other orientation value stores
        // false.
        Util.setLandscape(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The key code is read from the event, not from the keyCode parameter. Returning true
        // consumes the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            drawerLayout.openDrawer(menuView);
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            pageManager.onSearch();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back with the menu open only closes the menu.
            if (menu.isMenuVisible()) {
                // Back with the menu open only closes the menu.
                menu.hide();
                return true;
            }
            // Back is consumed if the page manager handles it. Otherwise it falls through to the
            // default key handling.
            if (pageManager.back())
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Checks if the opened group is a favorite
     *
     * @return true if the opened group is a favorite
     */
    public boolean isFavorite() {
        // The current group id comes from EDTManager, which holds -1 until a group has been set.
        return Settings.isFavorite(GarraVia.getEDTManager().getGroup());
    }

    public void onFourFingers() {

    }

    /**
     *
     * @return the current page manager
     */
    public PageManager getPageManager() {
        return pageManager;
    }

    /**
     *
     * @return the current action bar manager
     */
    public ActionBarManager getActionBarManager() {
        return actionBarManager;
    }

    /**
     *
     * @return the current {@link com.garravia.edt.NavigationMenu}
     */
    public NavigationMenu getMenu() {
        return menu;
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(menuView);
    }

    /**
     * The drawer selection, the page manager and the action bar stay in step when the page
     * changes. setPageDirect is called after the menu selection is updated.
     */
    public void onPageChanged(final int page) {
        menu.selectItem(page);
        pageManager.setPageDirect(page);
        actionBarManager.update();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Google analytics
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Google analytics
        EasyTracker.getInstance(this).activityStop(this);
    }
}
