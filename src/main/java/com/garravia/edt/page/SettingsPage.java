/*
 * Hosts the settings screen inside a page. The constructor inflates the layout and swaps a
 * SettingsFragment into it. init, driven by show, wires click handlers onto four preference
 * entries once the fragment's preferences can be found. Clearing data and changing school do their
 * clean-up on a worker thread and then replace the current activity, while clearing favorites and
 * resetting act at once on the UI thread. After setup the page listens to the default
 * SharedPreferences and pushes each changed setting to fullscreen mode, the menu, the page manager
 * or the timetable manager; the update methods write live summaries that show refreshes.
 */
package com.garravia.edt.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.garravia.edt.MainActivity;
import com.garravia.edt.PageManager;
import com.garravia.edt.R;
import com.garravia.edt.SchoolSelectionActivity;
import com.garravia.edt.Settings;
import com.garravia.edt.GarraVia;
import com.garravia.edt.data.Db;
import com.garravia.edt.fragment.SettingsFragment;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.AlertDialog;

/**
 * Main View shown to the user when he is in the Settings tab. This page displays the
 * application settings. It also shows here how much data is saved in the application and
 * the currently selected school.
 */
public class SettingsPage extends Page implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = SettingsPage.class.getSimpleName(); 
    /**
     * Created in the constructor and committed asynchronously, so its preferences may not exist
     * yet when init first runs; lookups are guarded with findPreference null checks for that
     * reason.
     */
    private final PreferenceFragment preferences;
    /**
     * Set only after the handlers and the change listener are in place, so init can run on every
     * show without registering twice; it stays false while the fragment's preferences cannot yet
     * be found.
     */
    private boolean initialized;
 
    public SettingsPage(Context context) {
        this(context,  null);
    }

    public SettingsPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Both shorter constructors end here, so layout inflation and the fragment swap happen once
     * per page instance.
     */
    public SettingsPage(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.settings, this, true);
        preferences = new SettingsFragment(this);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // replace puts the fragment into the inflated R.id.settings container, but commit only
        // schedules the transaction, which is why preference wiring waits for init instead of
        // happening here.
        transaction.replace(R.id.settings, preferences).commit(); 
    }
    
    /**
     * Can be called repeatedly: it does nothing once initialized, and if pref_clear_data is not
     * yet found it returns without setting the flag, so the next show tries again.
     */
    public void init() {
        if (!initialized && preferences != null){
            updateDataSize();    

            if (preferences.findPreference("pref_clear_data") != null){
                preferences.findPreference("pref_clear_data").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final AlertDialog dialog = new AlertDialog(getActivity());
                        dialog.setTitle(R.string.setting_clear_data);
                        dialog.setMessage(R.string.really_clear_data);
                        dialog.setPositiveButton(R.string.clear, new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // The confirmation closes first and a progress dialog takes its
                                // place while the wipe runs on a separate thread, keeping the data
                                // clear off the UI thread.
                                dialog.dismiss();
                                final ProgressDialog loadingDialog = new ProgressDialog(getActivity());
                                loadingDialog.setMessage(getActivity().getString(R.string.clearing_data));
                                loadingDialog.show();
                                
                                Thread clear = new Thread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        // Stored timetable data is wiped before the manager's
                                        // update threads are cleared; then a fresh MainActivity is
                                        // started and this one finished, so the app comes back
                                        // with empty data.
                                        GarraVia.getData().clearAll();
                                        GarraVia.getEDTManager().clearUpdateThreads();
                                        loadingDialog.dismiss();
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                    }
                                });
                                clear.start();
                            }
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                        // Returning false leaves the click unconsumed, so the preference
                        // framework's default click handling still runs; the other three handlers
                        // do the same.
                        return false;
                    }
                });
                
                // The favorites summary is filled in before its handler is attached and refreshed
                // again after each clear.
                updateNumFavorites();
                
                preferences.findPreference("pref_clear_favorites").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final AlertDialog dialog = new AlertDialog(getActivity());
                        dialog.setTitle(R.string.setting_clear_favorites);
                        dialog.setMessage(R.string.really_clear_favorites);
                        dialog.setPositiveButton(R.string.clear, new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // Favorites are deleted on the UI thread without a progress
                                // dialog; the activity is told first, then the summary here drops
                                // to 0 favori.
                                Settings.deleteFavorites();
                                activity.onFavoritesDeleted();
                                updateNumFavorites();
                                dialog.dismiss(); 
                            }
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                        return false; 
                    }
                });
                
                updateSchoolName();
                
                preferences.findPreference("pref_change_school").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final AlertDialog dialog = new AlertDialog(getActivity());
                        dialog.setTitle(R.string.setting_change_school);
                        dialog.setMessage(R.string.really_change_school);
                        dialog.setPositiveButton(R.string.pref_change_school, new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                final ProgressDialog loadingDialog = new ProgressDialog(getActivity());
                                loadingDialog.setMessage(getActivity().getString(R.string.clearing_data));
                                loadingDialog.show();
                                
                                Thread clear = new Thread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        // Changing school resets the selection to -1 and removes
                                        // everything tied to the old school (timetable data,
                                        // favorites, widgets, update threads), then opens school
                                        // selection instead of MainActivity.
                                        Settings.setSelectedSchool(-1);
                                        GarraVia.getData().clearAll();
                                        Settings.deleteFavorites();
                                        Settings.removeAllWidgets();
                                        GarraVia.getEDTManager().clearUpdateThreads();
                                        loadingDialog.dismiss();
                                        
                                        Intent intent = new Intent(getActivity(), SchoolSelectionActivity.class);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                    }
                                });
                                clear.start();
                            }
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                        return false;
                    }
                }); 
                
                preferences.findPreference("pref_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final AlertDialog dialog = new AlertDialog(getActivity());
                        dialog.setTitle(R.string.setting_reset);
                        dialog.setMessage(R.string.really_reset_settings);
                        dialog.setPositiveButton(R.string.reset_settings, new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // The theme is read before the clear, which sets it back to light.
                                boolean dark = Settings.getTheme() == R.style.Theme_EDTStyle_Dark;
                                // Only the default SharedPreferences file is cleared, and commit
                                // writes it synchronously, so the steps below already see the
                                // cleared values.
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GarraVia.context);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.clear();
                                editor.commit();
                                
                                // Because the cleared values are not applied through
                                // onSharedPreferenceChanged, each visible effect is put back by
                                // hand: fullscreen off, menu and page layout refreshed, Saturday
                                // and Sunday shown again.
                                Util.setFullscreen(getActivity(), false);
                                activity.getMenu().update(activity);
                                activity.getPageManager().orientationChanged();
                                GarraVia.getEDTManager().toggleSaturday(false);
                                GarraVia.getEDTManager().toggleSunday(false);
                                
                                // Only the dark theme needs a restart, because a theme is applied
                                // only when an activity is created. The extra "page" asks the new
                                // activity to reopen on this settings page.
                                if (dark){
                                    Intent intent = new Intent(getActivity(), getActivity().getClass());
                                    intent.putExtra("page", PageManager.SETTINGS_PAGE);
                                    // Same restart sequence as the night-mode change in
                                    // onSharedPreferenceChanged: the current activity is finished,
                                    // then a new one of the same class is started.
                                    getActivity().finish();
                                    getActivity().startActivity(intent);
                                }
                                
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show(); 
                        return false;
                    }
                });
                
                // Listens only once the fragment has stored the screen's default values.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
                initialized = true;
            }
        }
    }

    /**
     * Runs only after init has registered this page; each listed key maps to one live effect, and
     * any other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Android 11 and later report the reset's clear() with a null key, which the reset applies
        // itself; a finished activity's page no longer acts.
        if (key == null || getActivity().isFinishing()){
            return;
        } else if (key.equals("pref_fullscreen")){
            // Reads the new value with false as default, the same default isFullscreen uses.
            Util.setFullscreen(getActivity(), sharedPreferences.getBoolean(key, false));
        } else if (key.equals("pref_night_mode")){
            // Switching night mode restarts the activity with the page extra, as a reset from the
            // dark theme does, so the user lands back on settings.
            Intent intent = new Intent(getActivity(), getActivity().getClass());
            intent.putExtra("page", PageManager.SETTINGS_PAGE);
            getActivity().finish();
            getActivity().startActivity(intent);
        } else if (key.equals("pref_splitted_screen")){
            // The split-screen setting affects both the menu and the page layout, so both are
            // refreshed.
            getActivity().getMenu().update(getActivity());
            getActivity().getPageManager().orientationChanged();
        } else if (key.equals("pref_show_stats")){
            // toggleStats takes a hide flag, so the stored show value is inverted: pref_show_stats
            // true gives toggleStats(false) and the statistics stay visible; the default true
            // matches showStatistics.
            GarraVia.getEDTManager().toggleStats(!sharedPreferences.getBoolean("pref_show_stats", true));
        } else if (key.equals("pref_hide_saturdays")) {
            // The Saturday and Sunday branches read the new value through Settings rather than the
            // passed preferences.
            GarraVia.getEDTManager().toggleSaturday(Settings.getHideSaturdays());
        } else if (key.equals("pref_hide_sundays")) {
            GarraVia.getEDTManager().toggleSunday(Settings.getHideSundays());
        }
    }
    
    /**
     * Static readers usable without a page instance; their defaults (false for fullscreen, true
     * for statistics) must stay in step with the defaults used in onSharedPreferenceChanged.
     */
    public static boolean isFullscreen(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GarraVia.context);
        return preferences.getBoolean("pref_fullscreen", false);
    }
    
    public static boolean showStatistics(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GarraVia.context);
        return preferences.getBoolean("pref_show_stats", true);
    }
    
    /**
     * Shows the database size from Db.getSize formatted by Util.readableFileSize, and does nothing
     * while the clear-data entry is not yet present.
     */
    public void updateDataSize(){
        if (preferences != null){
            if (preferences.findPreference("pref_clear_data") != null){
                preferences.findPreference("pref_clear_data").setSummary(Util.readableFileSize(Db.getSize()));
            }
        }
    }
    
    public void updateNumFavorites(){
        if (preferences != null){
            if (preferences.findPreference("pref_clear_favorites") != null){
                int num = Settings.getFavorites().size();
                // French plural rule: 0 or 1 gives favori and 2 or more gives favoris, so 3
                // favorites show as 3 favoris.
                String favorites = num + (num >= 2 ? " favoris" : " favori");
                preferences.findPreference("pref_clear_favorites").setSummary(favorites);
            }
        }
    }
    
    /**
     * Looks up the selected school by its id in GarraVia.schools and shows its name as the
     * summary.
     */
    public void updateSchoolName(){
        // The id from Settings.getSelectedSchool must be found in GarraVia.schools, since the
        // returned entry's name is read directly.
        if (preferences != null){
            if (preferences.findPreference("pref_change_school") != null){
                preferences.findPreference("pref_change_school").setSummary("École courante : " + GarraVia.schools.get(Settings.getSelectedSchool()).name);
            }
        }
    }

    @Override
    public void show() {
        // Summaries are refreshed only while the fragment is visible, since before that its
        // preferences may not exist; the first successful init fills them in itself.
        if (preferences.isVisible()){
            updateDataSize();
            updateNumFavorites();
            updateSchoolName();
        } 
        init();
    }
}
