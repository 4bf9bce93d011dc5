/*
 * Lets the user pick the timetable group and refresh frequency for one home-screen widget, then
 * saves that choice through Settings. When the user already has a selected group or favorites,
 * onCreate offers them as radio choices next to an "other group" entry; otherwise it goes straight
 * to the full list. The full list loads on background threads in two steps: loadFacList fetches
 * the school into a components spinner, and choosing a component runs loadingGroupList and
 * loadFac, which feed onCompLoaded to build the groups spinner. Every path ends by setting
 * finalSelectedGroup and finalSelectedGroupName and revealing the create button, whose handler
 * stores the widget, returns RESULT_OK and finishes.
 */
package com.garravia.edt.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.GarraVia;
import com.garravia.edt.data.Comp;
import com.garravia.edt.data.DataListener;
import com.garravia.edt.data.Favorite;
import com.garravia.edt.data.Group;
import com.garravia.edt.data.Request;
import com.garravia.edt.data.School;
import com.garravia.edt.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * The configuration screen for the widget
 *
 *         <p>
 *         On utilise prioritairement le groupe sélectionné par l'utilisateur
 *         ou à défaut ses favoris
 */
public class WidgetConfigure extends Activity implements DataListener
{
    private final static String TAG = WidgetConfigure.class.getSimpleName();


    /**
     * Keeps INVALID_APPWIDGET_ID when the launching intent has no extras or no widget ID, which
     * makes onCreate call finish().
     */
    private int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Spinner frequencySpinner;

    /**
     * Index i holds the ID shown at spinner position i+1, because position 0 is the
     * "Sélectionnez..." placeholder.
     */
    private final List<Integer> compIds = new ArrayList<Integer>();
    /**
     * Same offset as compIds: spinner position p maps to groupIds.get(p - 1).
     */
    private final List<Integer> groupIds = new ArrayList<Integer>();
    /**
     * Cleared before each groups spinner gets its listener, so the first onItemSelected call is
     * skipped. Example: setting the adapter fires position 0, which is ignored and sets the flag;
     * a later pick of position 3 stores groupIds.get(2).
     */
    private boolean userSelection = false;
    /**
     * -1 means nothing has been chosen yet; the create button's click does nothing while it stays
     * -1.
     */
    private int finalSelectedGroup = -1;
    private String finalSelectedGroupName = "";
    /**
     * Created here in onCreate and handed to every getSchool and getComp request together with its
     * listener.
     */
    private Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.log(TAG, TAG);

        setContentView(R.layout.widget_configure_dialog);
        setTitle(R.string.edt_widget);

        // Stretches the dialog window to the full screen width instead of its content width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);

        // Par défaut, l'activité renvoie un échec
        setResult(RESULT_CANCELED);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if(extras != null)
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if(widgetID == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();

        handler = new Handler();

        // -1 means the user has no selected group, so userGroup stays null and only favorites can
        // enable the two-choice mode.
        int selectedGroup = Settings.getSelectedGroup();
        Group userGroup = null;
        if(selectedGroup != -1)
            userGroup = GarraVia.getData().getGroup(selectedGroup);
        final Map<Integer, Favorite> favorites = Settings.getFavorites();
        // Two-choice mode needs either a selected group that getGroup resolves or at least one
        // favorite.
        if(userGroup != null || favorites.size() > 0)
        {
            // Ready with two choices
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.two_choices_selection).setVisibility(View.VISIBLE);

            if(userGroup != null)
            {
                ((TextView) findViewById(R.id.selected_group)).setText(userGroup.getName());
                // Picking the user's own group copies its ID and name from Settings, hides the
                // full-list section and reveals the create button.
                findViewById(R.id.selected_group).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        findViewById(R.id.one_choice_selection).setVisibility(View.GONE);
                        finalSelectedGroup = Settings.getSelectedGroup();
                        finalSelectedGroupName = Settings.getSelectedGroupName();
                        findViewById(R.id.create_button).setVisibility(View.VISIBLE);
                    }
                });
            }
            else
                findViewById(R.id.selected_group).setVisibility(View.GONE);

            RadioGroup twoChoices = (RadioGroup) findViewById(R.id.two_choices_selection);
            for(final int groupID : favorites.keySet())
            {
                final Favorite f = favorites.get(groupID);
                // Skips the favorite that is the selected group, so that group is not offered
                // twice.
                if(groupID != selectedGroup)
                {
                    RadioButton button = new RadioButton(this);
                    button.setText(f.getName());
                    // The tag carries the group ID read back in onClick, and the name is then
                    // looked up in favorites with it, so a favorite's getGroupID must equal its
                    // map key.
                    button.setTag(f.getGroupID());
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            findViewById(R.id.one_choice_selection).setVisibility(View.GONE);
                            finalSelectedGroup = (Integer) v.getTag();
                            finalSelectedGroupName = favorites.get(finalSelectedGroup).getName();
                            findViewById(R.id.create_button).setVisibility(View.VISIBLE);
                        }
                    });
                    // Inserts each button before the last two children of the RadioGroup so those
                    // two stay at the end. Example: with 3 children the first button goes to index
                    // 1, and the next goes to index 2.
                    twoChoices.addView(button, twoChoices.getChildCount() - 2);
                }
            }

            findViewById(R.id.other_group).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    findViewById(R.id.one_choice_selection).setVisibility(View.VISIBLE);
                    findViewById(R.id.create_button).setVisibility(View.GONE);
                    // Hiding the create button forces a new pick from the groups spinner before
                    // saving.
                    loadFacList();
                }
            });
        }
        else
        {
            // One choice = must load the full list of groups
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.one_choice_selection).setVisibility(View.VISIBLE);
            loadFacList();
        }

        frequencySpinner = (Spinner) findViewById(R.id.frequency_selection);
        // Position 4 is the default; the same position indexes R.array.frequencies when the widget
        // is created.
        frequencySpinner.setSelection(4);

        findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(finalSelectedGroup != -1)
                {
                    // The spinner entries and the frequencies array must match in order and
                    // length, since the position is used directly as an array index.
                    int frequency = getResources().getIntArray(R.array.frequencies)[frequencySpinner.getSelectedItemPosition()];
                    Settings.setWidget(widgetID, finalSelectedGroup, finalSelectedGroupName, frequency);

                    final Intent intent = new Intent();
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
                    setResult(RESULT_OK, intent);

                    // Draws the widget right away by calling onUpdate on a new EDTWidget for this
                    // one ID only.
                    new EDTWidget().onUpdate(WidgetConfigure.this, AppWidgetManager.getInstance(WidgetConfigure.this),
                            new int[] { widgetID });
                    finish();
                }
            }
        });
    }

    /**
     * Hides the groups section and its loading indicator so that a comp response still in flight
     * is dropped by the gate in onCompLoaded. Success and non-fatal error both pass the school on
     * to onSchoolLoaded; a fatal error is only logged, and the components section then never
     * appears.
     */
    public void loadFacList()
    {
        findViewById(R.id.group_selection).setVisibility(View.GONE);
        findViewById(R.id.groups_loading).setVisibility(View.GONE);
        new Thread(new Runnable()
        {
            public void run()
            {
                GarraVia.getData().getSchool(handler, new Request.SchoolListener()
                {
                    public void onSchoolSuccess(School school)
                    {
                        Log.log(TAG, "Succès !");
                        onSchoolLoaded(school);
                    }

                    public void onSchoolError(School school, Exception e)
                    {
                        Log.log(TAG, "Fatal error !");
                        Log.logWarning(TAG, e);
                        onSchoolLoaded(school);
                    }

                    public void onSchoolFatalError(Exception e)
                    {
                        Log.log(TAG, "Error !");
                        Log.logError(TAG,e);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the components spinner with a placeholder at position 0, then one entry per component,
     * and finally swaps the loading indicator for the spinner.
     */
    public void onSchoolLoaded(School school)
    {
        Log.log(TAG, "School loaded in widget dialog!");

        Spinner compsSpinner = (Spinner) findViewById(R.id.comps_spinner);
        SortedMap<Integer, Comp> comps = school.getComps();
        compIds.clear();
        String compNames[] = new String[comps.size()+1];
        compNames[0] = "Sélectionnez...";
        int i = 1;
        // Iterates the SortedMap keys in ascending order, so entries are listed by key, not by
        // name.
        for(int k : comps.keySet())
        {
            Comp comp = comps.get(k);
            compNames[i] = comp.getName();
            i++;
            compIds.add(comp.getID());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, compNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        compsSpinner.setAdapter(adapter);
        compsSpinner.setPrompt("Sélectionnez une composante (" + comps.size() + ")");

        compsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Position 0 is the placeholder: it hides the groups section without loading
                // anything.
                if(position != 0)
                {
                    int compID = compIds.get(position-1);
                    Log.log(TAG, "Comp selected : " + compID);
                    loadingGroupList();
                    loadFac(compID);
                }
                else
                    findViewById(R.id.group_selection).setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
        findViewById(R.id.comps_loading).setVisibility(View.GONE);
        findViewById(R.id.comp_selection).setVisibility(View.VISIBLE);
    }

    /**
     * Fetches one component's groups on a background thread. Success and non-fatal error both
     * reach onCompLoaded; a fatal error is only logged. The try block catches exceptions thrown by
     * the getComp call itself.
     */
    public void loadFac(final int compID)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    GarraVia.getData().getComp(compID, handler, new Request.CompListener()
                    {
                        public void onCompSuccess(Comp comp)
                        {
                            Log.log(TAG, "Composante succès !");
                            onCompLoaded(comp);
                        }

                        public void onCompError(Comp comp, Exception e)
                        {
                            Log.log(TAG, "Composante warning !");
                            Log.logWarning(TAG, e);
                            onCompLoaded(comp);
                        }

                        public void onCompFatalError(Exception e)
                        {
                            Log.log(TAG, "Composante error !");
                            Log.logError(TAG, e);
                        }
                    });
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void onCompLoaded(Comp comp)
    {
        final SortedMap<Integer, Group> groups = comp.getGroups();

        Log.log(TAG, "Groups loaded in widget configure! num = " + groups.size());
        // Acts as a gate: groups_loading is visible only between loadingGroupList and the first
        // build. A second delivery for the same request, or one arriving after loadFacList hid the
        // indicator, is therefore ignored.
        if (findViewById(R.id.groups_loading).getVisibility() == View.VISIBLE)
        {
            Log.log(TAG, "Create groups spinner");

            Log.log(TAG, "Num groups : " + (groups.size()));
            groupIds.clear();
            // One slot more than the group count so that index 0 holds the placeholder and names
            // line up with spinner positions.
            final String groupNames[] = new String[groups.size() + 1];
            groupNames[0] = "Sélectionnez...";
            int i = 1;
            for (int k : groups.keySet())
            {
                Group group = groups.get(k);
                groupNames[i] = group.getName();
                i++;
                groupIds.add(group.getID());
            }

            Spinner groupsSpinner = (Spinner) findViewById(R.id.groups_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groupNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupsSpinner.setAdapter(adapter);
            groupsSpinner.setPrompt("Sélectionnez un groupe (" + groups.size() + ")");

            // On ignore les "faux events" lors de la création du spinner
            userSelection = false;
            groupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                {
                    if(position != 0 && userSelection)
                    {
                        finalSelectedGroup = groupIds.get(position - 1);
                        // groupNames keeps the placeholder at index 0, so it is indexed by
                        // position directly, unlike groupIds.
                        finalSelectedGroupName = groupNames[position];
                        findViewById(R.id.create_button).setVisibility(View.VISIBLE);
                    }
                    userSelection = true;
                }

                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });
            findViewById(R.id.groups_loading).setVisibility(View.GONE);
            findViewById(R.id.group_selection).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before loadFac so that onCompLoaded finds the indicator visible and builds the
     * groups spinner.
     */
    public void loadingGroupList()
    {
        findViewById(R.id.groups_loading).setVisibility(View.VISIBLE);
    }
}
