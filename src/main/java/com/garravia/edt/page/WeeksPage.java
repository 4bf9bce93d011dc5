/*
 * Shows the loaded timetable weeks in a pinned-header list whose header and footer rows ask the
 * timetable manager for one more week. Weeks arrive through addWeek, which computes each week's
 * duration, module count and most frequent category, inserts it at the top or bottom of the
 * adapter and brings the list into view. loading, showRetry, noModules, clear and addWeek swap
 * which of the list, spinner, retry view and empty message is visible. Tapping a module opens a
 * shared quick-action popup with arrows to its neighbours, or scrolls the days page when the
 * screen is split.
 */
package com.garravia.edt.page;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garravia.edt.R;
import com.garravia.edt.GarraVia;
import com.garravia.edt.adapter.WeekAdapter;
import com.garravia.edt.data.Day;
import com.garravia.edt.data.Week;
import com.garravia.edt.pinnedheader.PinnedHeaderListView;
import com.garravia.edt.view.ModuleSimpleView;
import com.garravia.edt.view.ModuleView;
import com.garravia.edt.view.QuickActionView;
import com.garravia.edt.view.WeekView;

/**
 * The weeks page of the application.
 * This page is used to show the user all the loaded weeks of his timetable. More weeks
 * can be loaded before or after the shown ones through the list header and footer.
 */
public class WeeksPage extends Page implements WeekPageListener{
    private static final String TAG = WeeksPage.class.getSimpleName();
    /**
     * Kept for building the quick-action popup and module views after construction.
     */
    private Context context;
    private ViewGroup listContainer;
    private PinnedHeaderListView listView;
    private LinearLayout header;
    private LinearLayout footer;
    private View noModules;
    private LinearLayout loading;
    private View retry;
    /**
     * Holds one week view per loaded week in list order; the toggle methods and scrollToWeek cast
     * its items to views.
     */
    private WeekAdapter adapter;
    /**
     * A single popup reused for every module tap; resize replaces it with a fresh instance.
     */
    private QuickActionView quickAction;

    public WeeksPage(Context context) {
        super(context, null);
        init(context);
    }
    
    public WeeksPage(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    
    public WeeksPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Called by every constructor. The header and footer are added before setAdapter, which older
     * Android ListView versions require.
     */
    public void init(Context context){
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.weeks, this, true);
        
        listContainer = (ViewGroup) findViewById(R.id.list_container);
        listView = (PinnedHeaderListView) findViewById(R.id.weeks_list);
        
        // Add header to list
        header = (LinearLayout) View.inflate(context, R.layout.week_page_header, null);
        // Passing false for isSelectable keeps the header from acting as a selectable list row;
        // taps reach only its own click listener.
        listView.addHeaderView(header, null, false);
        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The header and footer both clear the manager's error flag before loading; the
                // header passes false and the footer true to loadWeek, and the resulting week
                // comes back through addWeek.
                GarraVia.getEDTManager().setErrorShown(false);
                GarraVia.getEDTManager().loadWeek(false);
            }
        });
        
        // Add footer to list
        footer = (LinearLayout) View.inflate(context, R.layout.week_page_footer, null);
        listView.addFooterView(footer, null, false);
        footer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GarraVia.getEDTManager().setErrorShown(false);
                GarraVia.getEDTManager().loadWeek(true);
            }
        });
        
        // Bind adapter to view
        adapter = new WeekAdapter(context);
        adapter.setWeekPageListener(this);
        listView.setAdapter(adapter);
        // The adapter doubles as the scroll listener, and the pinned header view is inflated with
        // the list as parent but without attaching it.
        listView.setOnScrollListener(adapter);
        listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(
                R.layout.header, listView, false)); 
        
        loading = (LinearLayout) findViewById(R.id.week_loading);
        noModules = findViewById(R.id.no_modules);
        retry = findViewById(R.id.retry);
        quickAction = new QuickActionView(context);

        // Hands retries to the timetable manager; the retry view is shown by showRetry and hidden
        // again when a week arrives or the page is cleared.
        retry.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                GarraVia.getEDTManager().retry();
            }
        });
    }
    
    /**
     * This method and showRetry, noModules and clear each set the list, spinner, retry and empty
     * views for one state; addWeek is the path that brings the list back.
     */
    public void loading() {
        listView.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }
    
    public void showRetry(){
        listView.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        noModules.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
    }
    
    /**
     * Fills in the week's name and statistics, then inserts it and shows the list. When the
     * adapter is empty the week is appended whatever top says, and neither spinner is reset.
     */
    public void addWeek(Week week, boolean top) {
        // Week numbers are zero-based here: getNum 0 gives Semaine 1.
        week.setName("Semaine " + (week.getNum() + 1));
        int duration = 0;
        int numModules = 0;
        int frequentModuleId = -1;
        
        int sameModulesFrequentIdCount = 0;
        SparseIntArray categoryCounts = new SparseIntArray();
        
        // Days 0 to 6 are scanned and null days skipped; duration is the plain sum of getDuration
        // over all modules of the week.
        for (int i = 0; i < 7; ++i){
            Day day = week.getDay(i);
            if (day != null)
            {
                for (int j = 0; j < day.getModules().size(); ++j){
                    com.garravia.edt.data.Module module = day.getModules().get(j);
                    duration += module.getDuration();
                    numModules++;
                    
                    // SparseIntArray.get returns an int, 0 when missing, so count is the number seen
                    // before this module and never null.
                    Integer count = categoryCounts.get(module.getCategoryId());
                    if (count == null) count = 0;
                    
                    // The count with this module is compared, so a category needs one more hit
                    // than the leader to take over. Categories A, B, A give A. A tie goes to
                    // whichever pulled ahead first, and a week with no modules keeps -1.
                    if (count + 1 > sameModulesFrequentIdCount){
                        sameModulesFrequentIdCount = count + 1;
                        frequentModuleId = module.getCategoryId();
                    }
                    
                    categoryCounts.put(module.getCategoryId(), count + 1);
                }
            }
        }
        
        week.setDuration(duration);
        week.setNumModules(numModules);
        week.setFrequentModule(frequentModuleId);
        
        if (isEmpty()) {
            adapter.add(week);
        } else {
            // A week added at the top ends the header spinner and one added at the bottom ends the
            // footer spinner, so each side's indicator is reset by the arriving week.
            if (top) {
                adapter.addToTop(week);
                headerLoading(false);
            } else {
                adapter.add(week);
                footerLoading(false);
            }
        }
        
        adapter.notifyDataSetChanged();
        
        // Only the first week after the list was hidden (by loading, clear, noModules or
        // showRetry) makes it visible and jumps to the current module; later weeks leave the
        // scroll position alone.
        if (listView.getVisibility() != View.VISIBLE){
            listView.setVisibility(View.VISIBLE);
            GarraVia.getEDTManager().goToCurrentModule();
        }
        
        loading.setVisibility(View.GONE);
        noModules.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
    }

    public void noModules() {
        loading.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        noModules.setVisibility(View.VISIBLE);
    }
    
    /**
     * Empties the adapter and returns to the loading state, so the next addWeek takes the empty
     * branch and again scrolls to the current module.
     */
    public void clear() {
        adapter.clear();
        listView.setVisibility(View.GONE);
        noModules.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }
    
    /**
     * Counts adapter items only; the header and footer added to the list are not included.
     */
    public boolean isEmpty() {
        return adapter.getCount() == 0;
    }
    
    /**
     * While loading, the arrow gives way to a progress bar, any open popup closes and the header
     * stops reacting to taps, so no second load starts from it until headerLoading(false) runs.
     */
    public void headerLoading(boolean load) {
        if (load) {
            quickAction.dismiss();
            header.findViewById(R.id.header_load_arrow).setVisibility(View.GONE);
            header.findViewById(R.id.header_progress_bar).setVisibility(View.VISIBLE);
            header.setClickable(false);
        } else {
            header.findViewById(R.id.header_progress_bar).setVisibility(View.GONE);
            header.findViewById(R.id.header_load_arrow).setVisibility(View.VISIBLE);
            header.setClickable(true);
        }
    }
    
    /**
     * Mirrors headerLoading for the footer row.
     */
    public void footerLoading(boolean load) {
        if (load) {
            quickAction.dismiss();
            footer.findViewById(R.id.footer_load_arrow).setVisibility(View.GONE);
            footer.findViewById(R.id.footer_progress_bar).setVisibility(View.VISIBLE);
            footer.setClickable(false);
        } else {
            footer.findViewById(R.id.footer_progress_bar).setVisibility(View.GONE);
            footer.findViewById(R.id.footer_load_arrow).setVisibility(View.VISIBLE);
            footer.setClickable(true);
        }
    }
    
    /**
     * On a split screen a tap scrolls the days page to the module; otherwise the popup opens here.
     */
    public void onModuleClick(ModuleSimpleView moduleView) {
        if (activity.getPageManager().isScreenSplitted()){
            activity.getPageManager().getDaysPage().scrollTo(moduleView);
        } else {
            showQuickAction(moduleView);
        }
    }
    
    /**
     * The next module is the following sibling in the same parent: with 4 children, index 2 yields
     * index 3, while the last child yields null and leaves the popup as it is.
     */
    public View onNextModule(ModuleSimpleView moduleView) {
        ViewGroup container = (ViewGroup) moduleView.getParent();
        int index = container.indexOfChild(moduleView);
        
        ModuleSimpleView nextModule = null;
        if (index < container.getChildCount() - 1){
            nextModule = (ModuleSimpleView) container.getChildAt(index + 1);
        }
        
        if (nextModule != null){
            quickAction.dismiss();
            showQuickAction(nextModule);
        }
        return nextModule;
    }

    public View onPreviousModule(ModuleSimpleView moduleView) {
        return null;
    }
    
    
    /**
     * Builds a fresh ModuleView on each call, puts it in the shared popup and anchors the popup at
     * the tapped module.
     */
    private void showQuickAction(ModuleSimpleView moduleView){
        com.garravia.edt.data.Module module = moduleView.getModule();
        ModuleView view = new ModuleView(context);
        
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        
        view.setModule(module);
        
        // The content is padded on both sides by the arrow dimension, leaving room for the left
        // and right arrows.
        int size = (int) getResources().getDimension(R.dimen.qa_arrow_size);
        view.setPadding(size, 0, size, 0);
        
        // Neighbours are looked up three parents up by view id minus and plus one, so module views
        // under that ancestor need consecutive ids; a module with id 12 looks for 11 and 13.
        ViewGroup container = (ViewGroup) moduleView.getParent().getParent().getParent();
        final ModuleSimpleView previousModule = (ModuleSimpleView) container.findViewById(moduleView.getId() - 1);
        final ModuleSimpleView nextModule = (ModuleSimpleView) container.findViewById(moduleView.getId() + 1);
        
        // Each visible arrow gets a listener that closes the popup and reopens it on that
        // neighbour, which repeats this lookup from there.
        if (previousModule != null){
            quickAction.getContentView().findViewById(R.id.qa_left_arrow).setVisibility(View.VISIBLE);
            quickAction.getContentView().findViewById(R.id.qa_left_arrow).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    quickAction.dismiss();
                    showQuickAction(previousModule);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space, so the content does not shift
            // when an end is reached.
            quickAction.getContentView().findViewById(R.id.qa_left_arrow).setVisibility(View.INVISIBLE);
        }
        
        if (nextModule != null){
            quickAction.getContentView().findViewById(R.id.qa_right_arrow).setVisibility(View.VISIBLE);
            quickAction.getContentView().findViewById(R.id.qa_right_arrow).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    quickAction.dismiss();
                    showQuickAction(nextModule);
                }
            });
        } else {
            quickAction.getContentView().findViewById(R.id.qa_right_arrow).setVisibility(View.INVISIBLE);
        }
        
        quickAction.setView(view);
        quickAction.show(moduleView);
    }

    /**
     * Resets both spinners and makes the header and footer tappable again.
     */
    public void stopLoading() {
        headerLoading(false);
        footerLoading(false);
    }
    
    public void show() { }


    /**
     * Shows or hides the view tagged maskable_saturday in each loaded week; weeks without that
     * view are skipped, and toggleSunday does the same with maskable_sunday.
     */
    public void toggleSaturday(boolean hide) {
        int visibility = hide ? View.GONE : View.VISIBLE;
        for (int i = 0; i < adapter.getCount(); ++i) {
            WeekView week = (WeekView) adapter.getItem(i);
            
            View saturdayView = week.findViewWithTag("maskable_saturday");
            if (saturdayView != null) saturdayView.setVisibility(visibility);
        }
    }
    
    public void toggleSunday(boolean hide) {
        int visibility = hide ? View.GONE : View.VISIBLE;
        for (int i = 0; i < adapter.getCount(); ++i) {
            WeekView week = (WeekView) adapter.getItem(i);
            
            View sundayView = week.findViewWithTag("maskable_sunday");
            if (sundayView != null) sundayView.setVisibility(visibility);
        }
    }

    /**
     * hide true sets GONE on each loaded week's statistics view; onSharedPreferenceChanged in the
     * settings page passes the inverted show preference.
     */
    public void toggleStats(boolean hide) {
        int visibility = hide ? View.GONE : View.VISIBLE;
        for (int i = 0; i < adapter.getCount(); ++i) {
            WeekView week = (WeekView) adapter.getItem(i);
            View stats = week.findViewById(R.id.week_statistics);
            stats.setVisibility(visibility);
        }
    }
    
    /**
     * Week views are tagged year_num, so week 7 of a given year matches a tag ending in _7. The
     * list row is i + 1 because the header holds row 0: adapter item 2 maps to row 3. The loop
     * does not stop at a match, so with duplicate tags the last one wins.
     */
    public void scrollToWeek(int year, int num) {
        String tag = year + "_" + num;
        for (int i = 0; i < adapter.getCount(); ++i) {
            ViewGroup weekView = (ViewGroup) adapter.getItem(i);
            if (weekView.getTag().equals(tag)){
                listView.setSelection(i + 1);
                listView.clearFocus();
            }
        }
    }
    
    public void dismissQuickAction() {
        quickAction.dismiss();
    }

    public void resize() {
        quickAction.dismiss();
        // The old popup is dismissed before being replaced so it does not stay on screen, then the
        // adapter resizes its week views.
        quickAction = new QuickActionView(context);
        adapter.resize();
    }
    
    /**
     * Adds the given view to the list container, the counterpart of detachAndGetList.
     */
    public void setList(View list){
        listContainer.addView(list);
    }
    
    /**
     * Removes the list view from this page's container and returns it to the caller, with its
     * header, footer and adapter still attached.
     */
    public View detachAndGetList(){
        listContainer.removeView(listView);
        return listView;
    }
}
