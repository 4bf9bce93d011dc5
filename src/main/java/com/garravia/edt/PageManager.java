/*
 * Creates and switches the app's pages, keeping one instance per page ID in an array indexed by
 * the ID constants. start() must run first: it builds the four timetable pages and the EDT
 * wrapper, hands them to the EDT manager, and then picks the start page from the launching intent
 * or the saved settings. Other pages are created on their first visit. setPage hides the
 * non-timetable pages and shows the target, sending timetable pages through the wrapper.
 * orientationChanged moves the day and week lists between the single pages and the split page.
 */
package com.garravia.edt;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garravia.edt.page.AboutPage;
import com.garravia.edt.page.DaysPage;
import com.garravia.edt.page.DaysWeeksPage;
import com.garravia.edt.page.DebugPage;
import com.garravia.edt.page.EDTPage;
import com.garravia.edt.page.GroupPage;
import com.garravia.edt.page.HomePage;
import com.garravia.edt.page.Page;
import com.garravia.edt.page.SettingsPage;
import com.garravia.edt.page.WeeksPage;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;

public class PageManager
{
	private static final String TAG = PageManager.class.getSimpleName();

	/**
	 * Each ID is an index into pageClasses and pages. IDs 0 to 5 also equal the top row positions
	 * in NavigationMenu.
	 */
	public static final int HOME_PAGE = 0;
	public static final int DAYS_PAGE = 1;
	public static final int WEEKS_PAGE = 2;
	public static final int DAYS_WEEKS_PAGE = 3;
	public static final int SETTINGS_PAGE = 4;
	public static final int ABOUT_PAGE = 5;
	public static final int GROUP_PAGE = 6;
	public static final int DEBUG_PAGE = 7;
	public static final int EDT_PAGE = 8;

	/**
	 * Each class needs a public constructor taking a Context, because createPage looks it up by
	 * reflection.
	 */
	private final Class<?>[] pageClasses = 
		new Class<?>[] { HomePage.class, DaysPage.class, WeeksPage.class, DaysWeeksPage.class, SettingsPage.class, AboutPage.class, GroupPage.class, DebugPage.class, EDTPage.class };
	private final Page[] pages = new Page[9];

	private final MainActivity activity;

	/**
	 * Stays -1 until the first page switch.
	 */
	private int currentPageID = -1;
	/**
	 * The single page to return to when leaving split screen.
	 */
	private int portraitPageID = DAYS_PAGE;
	private boolean screenSplitted = false;

	public PageManager(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@SuppressWarnings("unchecked")
	private void createPage(int pageID)
	{
		Log.log(TAG, "Create page " + pageID);

		try
		{
			// Any reflection failure is caught below and only printed, which leaves this slot
			// null.
			pages[pageID] = ((Class<Page>)pageClasses[pageID]).getConstructor(Context.class).newInstance(activity);

			ViewGroup content = (ViewGroup)activity.findViewById(R.id.content_frame);
			// The four timetable pages are not put into the content frame. Every other page,
			// including the EDT wrapper, is added here.
			if (pageID != HOME_PAGE && pageID != WEEKS_PAGE && pageID != DAYS_PAGE && pageID != DAYS_WEEKS_PAGE)
				content.addView(pages[pageID]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void start()
	{
		try
		{
			// The wrapper is created last, after the four pages it displays.
			createPage(HOME_PAGE);
			GarraVia.getEDTManager().setHomePage((HomePage)pages[HOME_PAGE]);

			createPage(DAYS_PAGE);
			GarraVia.getEDTManager().setDaysPage((DaysPage)pages[DAYS_PAGE]);
			
			createPage(WEEKS_PAGE);
			GarraVia.getEDTManager().setWeeksPage((WeeksPage)pages[WEEKS_PAGE]);
			
			createPage(DAYS_WEEKS_PAGE);
			GarraVia.getEDTManager().setDaysWeeksPage((DaysWeeksPage)pages[DAYS_WEEKS_PAGE]);
			
			createPage(EDT_PAGE); // Enveloppe de la liste des jours / semaines
			GarraVia.getEDTManager().setEDTPage((EDTPage)pages[EDT_PAGE]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Demander une page ?
		Intent intent = activity.getIntent();
		// An extra of -1 means it was not supplied.
		int requestedPage = intent.getIntExtra("page", -1);
		int requestedGroup = intent.getIntExtra("groupID", -1);
		CharSequence requestedGroupName = intent.getCharSequenceExtra("groupName");

		// A group from the intent wins over the saved group, and a requested page overrides either
		// choice. For example, with no group extra, page=4 and saved group 12, group 12 is set and
		// Settings opens.
		int startPage = GROUP_PAGE; // Page par défaut (page d'ajout de groupe)
		if (requestedGroup != -1)
		{
			Log.log(TAG, "Groupe demandé : " + requestedGroup);
			// A groupID extra needs a groupName extra with it, because toString is called on it
			// with no null check.
			GarraVia.getEDTManager().setGroup(requestedGroup, requestedGroupName.toString());
			startPage = HOME_PAGE; // Page par défaut lorsqu'un groupe est sélectionné
		}
		else if (Settings.getSelectedGroup() != -1) // Groupe enregistré ?
		{
			Log.log(TAG, "Groupe sélectionné : " + Settings.getSelectedGroup());
			int groupID = Settings.getSelectedGroup();
			String groupName = Settings.getSelectedGroupName();
			GarraVia.getEDTManager().setGroup(groupID, groupName);
			startPage = HOME_PAGE; // Page par défaut lorsqu'un groupe est sélectionné
		}

		if (requestedPage != -1)
		{
			Log.log(TAG, "Page demandée : " + requestedPage);
			startPage = requestedPage;
		}

		goToPage(startPage);
	}

	public void goToPage(int pageID)
	{
		setPage(pageID);
		// Closes the drawer after switching, since menu clicks arrive here.
		activity.closeDrawer();
	}
	
	public boolean back()
	{
		boolean wentBack = false;
		// Returns true after going Home. Returns false on Home, and on the group page while no
		// group is chosen (-1).
		if (currentPageID != HOME_PAGE && !(currentPageID == GROUP_PAGE && GarraVia.getEDTManager().getGroup() == -1))
		{
			setPage(HOME_PAGE);
			wentBack = true;
		}
		return wentBack;
	}

	public void orientationChanged()
	{
		// Leaving Days or Weeks remembers that page and switches to the combined one. From another
		// page, the remembered page resets to Days. If the combined page is already showing, the
		// remembered page is kept.
		if (Util.isLandscape() && Settings.getSplitScreen()) // Écran divisé
		{
			// Sauvegarder le numéro de la page utilisée en portrait
			if (currentPageID == WEEKS_PAGE || currentPageID == DAYS_PAGE)
			{
				portraitPageID = currentPageID;
				setPageDirect(DAYS_WEEKS_PAGE);
			} 
			else if (currentPageID != DAYS_WEEKS_PAGE) // Déjà divisé : la page gardée reste
				portraitPageID = DAYS_PAGE; // Par défaut : liste des jours

			// isActive guards the move, so a repeated call does not detach the lists a second
			// time.
			if (!((DaysWeeksPage)pages[DAYS_WEEKS_PAGE]).isActive())
			{
				View days = ((DaysPage)pages[DAYS_PAGE]).detachAndGetList();
				View weeks = ((WeeksPage)pages[WEEKS_PAGE]).detachAndGetList();
				((DaysWeeksPage)pages[DAYS_WEEKS_PAGE]).setEDTViews(days, weeks);
			}

			screenSplitted = true;
		} 
		else
		{
			if (((DaysWeeksPage)pages[DAYS_WEEKS_PAGE]).isActive())
			{
				View days = ((DaysWeeksPage)pages[DAYS_WEEKS_PAGE]).detachAndGetDaysList();
				View weeks = ((DaysWeeksPage)pages[DAYS_WEEKS_PAGE]).detachAndGetWeeksList();
				((DaysPage)pages[DAYS_PAGE]).setList(days);
				((WeeksPage)pages[WEEKS_PAGE]).setList(weeks);
			}

			// Returns to the single page saved on entering split screen.
			if (currentPageID == DAYS_WEEKS_PAGE)
				setPageDirect(portraitPageID);

			screenSplitted = false;
		}

		((WeeksPage)pages[WEEKS_PAGE]).resize();
		((EDTPage)pages[EDT_PAGE]).setSplitted(screenSplitted);
		// The new tabs start on the first one: show the timetable page chosen above
		if (isEDTPage(currentPageID))
			((EDTPage)pages[EDT_PAGE]).goToPage(currentPageID);
	}

	public void onSearch()
	{
		if (currentPageID != GROUP_PAGE)
			goToPage(GROUP_PAGE);
	}

	private void setPage(int pageID)
	{
		// Days and Weeks become the combined page in split landscape, so callers can ask for
		// either.
		if ((pageID == DAYS_PAGE || pageID == WEEKS_PAGE) && Util.isLandscape() && Settings.getSplitScreen())
			pageID = DAYS_WEEKS_PAGE;

		if (pages[pageID] == null)
		{
			try { createPage(pageID); } 
			catch (Exception e) { e.printStackTrace(); }
		}

		// Timetable pages are left as they are. The wrapper (ID 8) is not a timetable page, so it
		// is hidden here with the rest and shown again below when needed.
		for (int i = 0; i < pages.length; i++)
		{
			if (pages[i] != null && !isEDTPage(i))
				pages[i].setVisibility(View.GONE);
		}

		pages[pageID].setVisibility(View.VISIBLE);
		pages[pageID].bringToFront();

		// Wrapper pour les pages d'EDT
		if (isEDTPage(pageID))
		{
			pages[EDT_PAGE].setVisibility(View.VISIBLE);
			pages[EDT_PAGE].bringToFront();

			((EDTPage)pages[EDT_PAGE]).goToPage(pageID);
			
			activity.setTitle("Groupe " + GarraVia.getEDTManager().getGroupName());
		}
		else if (pageID == SETTINGS_PAGE)
			activity.setTitle(activity.getString(R.string.settings));
		else if (pageID == ABOUT_PAGE)
			activity.setTitle(activity.getString(R.string.about));
		else if (pageID == GROUP_PAGE)
			activity.setTitle(activity.getString(R.string.add_group));
		else if (pageID == DEBUG_PAGE)
			activity.setTitle("Debug");

		// The new ID is stored before the callbacks run, so the options menu and onPageChanged see
		// the new page.
		currentPageID = pageID;
		activity.supportInvalidateOptionsMenu();
		activity.onPageChanged(pageID);
		
		pages[pageID].show();
	}

	/**
	 * Skips the split redirect, lazy creation, hiding of other pages, titles and activity
	 * callbacks, so the page must already exist.
	 */
	public void setPageDirect(int pageID)
	{
		pages[pageID].setVisibility(View.VISIBLE);
		pages[pageID].bringToFront();
		currentPageID = pageID;
		
		pages[pageID].show();
	}

	public boolean isEDTPage(int pageID)
	{
		// The wrapper itself (ID 8) is not counted.
		return pageID == HOME_PAGE || pageID == DAYS_PAGE || pageID == WEEKS_PAGE || pageID == DAYS_WEEKS_PAGE;
	}

	public int getCurrentPage() 
	{
		return currentPageID;
	}

	public DaysPage getDaysPage()
	{
		return (DaysPage)pages[DAYS_PAGE];
	}

	public boolean isScreenSplitted()
	{
		return screenSplitted;
	}
	
	/**
	 * Returns null for a page that has not been created yet.
	 */
	public Page getPage(int pageID)
	{
		return pages[pageID];
	}
}
