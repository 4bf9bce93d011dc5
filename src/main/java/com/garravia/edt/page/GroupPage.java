/*
 * Drives a two-step picker: the user chooses a component from the school list, then a group within
 * that component. show starts loadSchool, and a success or non-fatal error wires the component
 * button. If a component was saved in Settings, it then goes straight to loadComp, which in turn
 * wires the group button. Each step switches its own loading, retry and button views, and the
 * shared errorShown flag limits the error dialog to one per user-started attempt. Choices reach
 * the activity through onCompSelected and onGroupSelected.
 */
package com.garravia.edt.page;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.GarraVia;
import com.garravia.edt.data.Comp;
import com.garravia.edt.data.Group;
import com.garravia.edt.data.Request;
import com.garravia.edt.data.School;
import com.garravia.edt.exception.EDTException;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.SelectionDialog;

import java.util.SortedMap;

public class GroupPage extends Page {
	private static final String TAG = GroupPage.class.getSimpleName();
	
	private int compID;
	private int groupID;
	
	/**
	 * Set when a fatal-error dialog is shown and cleared only by a retry click or a new component
	 * choice. Repeated failures coming from show, or from restoring a saved component, therefore
	 * add no further dialog.
	 */
	private boolean errorShown = false;
	
	private View compsLoading;
	private View compsRetry;
	
	private Button compsButton;
	
	private View groups;
	private View groupsLoading;
	private View groupsRetry;
	
	private Button groupsButton;
	
	public GroupPage(Context context) {
		super(context, null);
		init(context);
	}
	
	public GroupPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public GroupPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.group_page, this, true);
		
		compsLoading = findViewById(R.id.comps_loading);
		compsRetry = findViewById(R.id.comps_retry);
		compsButton = (Button) findViewById(R.id.comps_button);
		
		groups = findViewById(R.id.groups);
		groupsLoading = findViewById(R.id.groups_loading);
		groupsRetry = findViewById(R.id.groups_retry);
		groupsButton = (Button) findViewById(R.id.groups_button);
		
		compsRetry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				errorShown = false; // Remember if we already showed an error or not
				loadSchool();
			}
		});
		
		groupsRetry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				errorShown = false; // Remember if we already showed an error or not
				loadComp();
			}
		});
	}
	
	@Override
	public void show() {
		loadSchool();
	}
	
	//////
	//
	//	School
	//
	//////
	
	private void loadSchool() {
		// Only one of loading, retry and button is visible at a time. The button comes back once a
		// School object arrives, whether through success or a non-fatal error.
		compsButton.setVisibility(View.GONE);
		compsRetry.setVisibility(View.GONE);
		compsLoading.setVisibility(View.VISIBLE);
		
		// A Handler created with no arguments is bound to the Looper of the thread calling
		// loadSchool; it is handed over together with the listener that updates the views.
		GarraVia.getData().getSchool(new Handler(), new Request.SchoolListener() {
			@Override
			public void onSchoolSuccess(School school) {
				Log.log(TAG, "School Succès !");
				
				schoolLoaded(school);
				
				compsLoading.setVisibility(View.GONE);
				compsButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSchoolError(School school, Exception e) {
				Log.log(TAG, "School Fatal error !");
				Log.logWarning(TAG, e);
				
				schoolLoaded(school);
				
				compsLoading.setVisibility(View.GONE);
				compsButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSchoolFatalError(Exception e) {
				Log.log(TAG, "School Error !");
				Log.logError(TAG, e);
				
				compsLoading.setVisibility(View.GONE);
				compsRetry.setVisibility(View.VISIBLE);
				
				if (!errorShown) {
					final String dialogMessage = GroupPage.this.activity.getString(R.string.fac_list_load_fail) + "\n" + EDTException.getExceptionMessage(e);
					
					Util.showMessageDialog(GroupPage.this.activity, "Erreur", dialogMessage);
					
					errorShown = true;
				}
			}
		});
	}
	
	/**
	 * The component map is read when the button is clicked, not now, and it is listed in ascending
	 * key order because it is a SortedMap. The selected id is looked up in that same map.
	 */
	private void schoolLoaded(final School school) {
		compsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final SortedMap<Integer, Comp> comps = school.getComps();
				
				SelectionDialog dialog = new SelectionDialog(activity);
				dialog.setTitle("Sélectionnez une composante");
				
				for (Integer key : comps.keySet())
					dialog.addData(key, comps.get(key).getName(), comps.get(key).getSearchName());
				
				dialog.setOnSelectionListener(new SelectionDialog.OnSelectionListener() {
					@Override
					public void onSelection(int id) {
						compsButton.setText(comps.get(id).getName());
						compID = id;
						activity.onCompSelected(compID);
						
						// Remember if we already showed an error or not
						errorShown = false;
						
						loadComp();
					}
				});
				
				dialog.updateTitle();
				dialog.show();
			}
		});
		
		// A value of -1 in Settings means no saved component. Otherwise the name comes from
		// GarraVia's own component map, not from the school passed in, and the groups load without
		// any user action.
		if (Settings.getSelectedComp() != -1) {
			compID = Settings.getSelectedComp();
			compsButton.setText(GarraVia.getData().getComps().get(compID).getName());
			
			loadComp();
		}
	}
	
	//////
	//
	//	Comp
	//
	//////
	
	private void loadComp() {
		// The group section is made visible only here, once a component is known. Resetting the
		// button text clears any group name left from the previously chosen component.
		groups.setVisibility(View.VISIBLE);
		
		groupsLoading.setVisibility(View.VISIBLE);
		groupsButton.setVisibility(View.GONE);
		groupsRetry.setVisibility(View.GONE);
		
		groupsButton.setText("Sélectionnez...");
		
		// Same three outcomes as loadSchool: success and non-fatal error both wire the group
		// button from the Comp they carry, and a fatal error shows retry and at most one dialog.
		GarraVia.getData().getComp(compID, new Handler(), new Request.CompListener() {
			@Override
			public void onCompSuccess(Comp comp) {
				Log.log(TAG, "Composante Succès !");
				
				compLoaded(comp);
				
				groupsLoading.setVisibility(View.GONE);
				groupsButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onCompError(Comp comp, Exception e) {
				Log.log(TAG, "Composante warning !");
				Log.logWarning(TAG, e);
				
				compLoaded(comp);
				
				groupsLoading.setVisibility(View.GONE);
				groupsButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onCompFatalError(Exception e) {
				Log.log(TAG, "Composante error !");
				Log.logError(TAG, e);
				
				groupsLoading.setVisibility(View.GONE);
				groupsRetry.setVisibility(View.VISIBLE);
				
				if (!errorShown) {
					final String dialogMessage = GroupPage.this.activity.getString(R.string.fac_load_fail) + "\n" + EDTException.getExceptionMessage(e);
					
					Util.showMessageDialog(GroupPage.this.activity, "Erreur", dialogMessage);
					
					errorShown = true;
				}
			}
		});
	}
	
	/**
	 * Works like schoolLoaded: the group map is read at click time, and each selection stores
	 * groupID and sends the group id and name to the activity.
	 */
	private void compLoaded(final Comp comp) {
		groupsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final SortedMap<Integer, Group> groups = comp.getGroups();
				
				SelectionDialog dialog = new SelectionDialog(activity);
				dialog.setTitle("Sélectionnez un groupe");
				
				for (Integer key : groups.keySet())
					dialog.addData(key, groups.get(key).getName(), groups.get(key).getSearchName());
				
				dialog.setOnSelectionListener(new SelectionDialog.OnSelectionListener() {
					@Override
					public void onSelection(int id) {
						groupID = id;
						groupsButton.setText(groups.get(id).getName());
						activity.onGroupSelected(groupID, groups.get(id).getName());
					}
				});
				
				dialog.updateTitle();
				dialog.show();
			}
		});
		
		// The saved group name is restored only when that group exists and belongs to the current
		// component. For example, a saved group of component 3 leaves "Sélectionnez..." on the
		// button when compID is 5.
		if (Settings.getSelectedGroup() != -1) {
			Group group = GarraVia.getData().getGroup(Settings.getSelectedGroup());
			
			if (group != null && group.getCompID() == compID)
				groupsButton.setText(Settings.getSelectedGroupName());
		}
	}
}
