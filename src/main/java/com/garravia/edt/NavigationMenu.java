/*
 * Builds the navigation drawer's contents inside views that MainActivity already holds: a top list
 * of page rows built from the parallel name and icon arrays, and a bottom list that starts with an
 * "add group" row followed by one starred row per saved favorite. Top row i passes page ID i to
 * the activity's PageManager, so the array order must follow PageManager's numbering (home 0 to
 * about 5). Every click first switches page, then highlights one row by resetting all rows'
 * backgrounds. update() shows or hides the timetable rows depending on the chosen group and on
 * split screen.
 */
package com.garravia.edt;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garravia.edt.data.Favorite;
import com.garravia.edt.util.Util;

import java.util.Map;

public class NavigationMenu
{
	private static final String TAG = NavigationMenu.class.getSimpleName();

	/**
	 * The two arrays are read in step: index i gives the label, the icon and the page ID of the
	 * i-th top row. The days and weeks row reuses the weeks icon.
	 */
	private static final int[] itemNames = new int[] { R.string.home, R.string.days, R.string.weeks, R.string.days_weeks, R.string.settings, R.string.about };
	private static final int[] itemIcons = new int[] { R.drawable.menu_home, R.drawable.menu_days, R.drawable.menu_weeks, R.drawable.menu_weeks, R.drawable.menu_settings, R.drawable.menu_about };

	/**
	 * These are child positions in topMenu. They stay correct only while the first four children
	 * are the rows the constructor adds in array order.
	 */
	private static final int MENU_HOME = 0;
	private static final int MENU_DAYS = 1; 
	private static final int MENU_WEEKS = 2; 
	private static final int MENU_DAYS_WEEKS = 3;

	/**
	 * Non-null only while showDebugPage(true) has added the debug row to topMenu.
	 */
	private RelativeLayout debugItem;
	/**
	 * Not final because update() swaps in a new activity. The listeners read this field, so they
	 * use the latest activity.
	 */
	private MainActivity activity;
	private final ScrollView scrollView;
	private final ViewGroup topMenu, bottomMenu; 

	public NavigationMenu(MainActivity activity)
	{
		this.activity = activity;

		scrollView = (ScrollView)activity.findViewById(R.id.left_drawer);
		topMenu = (ViewGroup)activity.findViewById(R.id.menu_top);
		bottomMenu = (ViewGroup)activity.findViewById(R.id.menu_bottom);

		// Boutons principaux
		for (int i = 0; i < itemNames.length; i++)
		{
			// Inflated with no parent, so the row takes its layout params from the menu it is
			// added to.
			RelativeLayout item = (RelativeLayout)View.inflate(activity, R.layout.menu_item, null);
			((ImageView)item.findViewById(R.id.icon)).setImageResource(itemIcons[i]);
			((TextView)item.findViewById(R.id.title)).setText(itemNames[i]);

			// Copies i into a final local so each listener keeps the index of its own iteration.
			final int pageID = i;
			item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Goes through NavigationMenu.this because the constructor parameter of the
					// same name hides the field here, and the field may later be replaced by
					// update().
					NavigationMenu.this.activity.getPageManager().goToPage(pageID);
					selectItem(v);
				}
			});

			// Désactiver la page "Les deux"
			if (i == MENU_DAYS_WEEKS)
				item.setVisibility(View.GONE);

			// The hidden combined row is still added, so child positions keep matching page IDs;
			// update() changes its visibility later.
			topMenu.addView(item);
		}
		// The tester row is appended after the six page rows, so it sits at index 6 of topMenu.
		if (Settings.getTester())
			showDebugPage(true);

		// Bouton "Ajouter un groupe"
		RelativeLayout item = (RelativeLayout)View.inflate(activity, R.layout.menu_item, null);
		((ImageView)item.findViewById(R.id.icon)).setImageResource(R.drawable.menu_add);
		((TextView)item.findViewById(R.id.title)).setText(R.string.add_group);
		item.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NavigationMenu.this.activity.getPageManager().goToPage(PageManager.GROUP_PAGE);
				selectItem(v);
			}
		});
		// This row is always child 0 of bottomMenu, which removeAllFavorites relies on.
		bottomMenu.addView(item);

		// Groupes enregistrés
		Map<Integer, Favorite> favorites = Settings.getFavorites();
		// Favorite rows appear in the map's iteration order.
		for (int groupID : favorites.keySet())
		{
			String name = favorites.get(groupID).getName();
			addFavorite(groupID, name);
		}

		selectItem(topMenu.getChildAt(MENU_HOME));
	}

	/**
	 * Clears every row in both lists, then marks the top row at this position. If the position is
	 * out of range, getChildAt returns null and no row stays highlighted.
	 */
	public void selectItem(int item) 
	{
		for (int i = 0; i < topMenu.getChildCount(); i++)
			topMenu.getChildAt(i).setBackgroundResource(R.drawable.selectable);
		for (int i = 0; i < bottomMenu.getChildCount(); i++)
			bottomMenu.getChildAt(i).setBackgroundResource(R.drawable.selectable);
		
		if (topMenu.getChildAt(item) != null)
			topMenu.getChildAt(item).setBackgroundResource(R.drawable.menu_selectable);
	}

	/**
	 * Same reset, but marks the given view itself, so it also works for rows of the bottom list.
	 */
	private void selectItem(View item) 
	{
		for (int i = 0; i < topMenu.getChildCount(); i++)
			topMenu.getChildAt(i).setBackgroundResource(R.drawable.selectable);
		for (int i = 0; i < bottomMenu.getChildCount(); i++)
			bottomMenu.getChildAt(i).setBackgroundResource(R.drawable.selectable);
		
		item.setBackgroundResource(R.drawable.menu_selectable);
	}

	/**
	 * Indexes itemNames directly, so position must be 0 to 5 or the array access throws.
	 */
	public String getTitle(int position) 
	{
		return GarraVia.context.getString(itemNames[position]);
	}

	public void toggle() 
	{
		
	}

	public void hide()
	{
		activity.closeDrawer();
	}

	/**
	 * Does nothing when asked to show a row that is already present or to hide one that is absent,
	 * because debugItem records whether the row is there.
	 */
	public void showDebugPage(boolean visibility)
	{
		if (visibility && debugItem == null)
		{
			RelativeLayout item = (RelativeLayout)View.inflate(activity, R.layout.menu_item, null);
			((ImageView)item.findViewById(R.id.icon)).setImageResource(R.drawable.debug);
			((TextView)item.findViewById(R.id.title)).setText("Debug");
			item.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.getPageManager().goToPage(PageManager.DEBUG_PAGE);
					selectItem(v);
				}
			});
			topMenu.addView(item);
			debugItem = item;
		}
		else if (!visibility && debugItem != null)
		{
			topMenu.removeView(debugItem);
			debugItem = null;
		}
	}

	/**
	 * item is a child position in topMenu. A position with no child gives null and a
	 * NullPointerException.
	 */
	public void setItemVisibility(int item, int visibility)
	{
		topMenu.getChildAt(item).setVisibility(visibility);
	}

	public int getItemVisibility(int item)
	{
		return topMenu.getChildAt(item).getVisibility();
	} 

	/**
	 * Adds a row for whichever group the EDT manager currently holds.
	 */
	public void addFavorite()
	{
		int groupID = GarraVia.getEDTManager().getGroup();
		String groupName = GarraVia.getEDTManager().getGroupName();
		
		addFavorite(groupID, groupName);
	}

	public void addFavorite(int groupID, String groupName)
	{
		RelativeLayout item = (RelativeLayout)View.inflate(activity, R.layout.menu_item, null);
		((ImageView)item.findViewById(R.id.icon)).setImageResource(R.drawable.menu_star);
		((TextView)item.findViewById(R.id.title)).setText(groupName);
		// The ID goes in the plain tag so removeFavorite can find the row with findViewWithTag.
		// The name goes in a keyed tag, and both are read back on click.
		item.setTag(groupID);
		item.setTag(R.id.group_name, groupName);
		item.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A favorite click highlights the Home row rather than the favorite itself.
				selectItem(topMenu.getChildAt(MENU_HOME));

				int groupID = (Integer)v.getTag();
				String groupName = (String)v.getTag(R.id.group_name);
				activity.onGroupSelected(groupID, groupName);

				scrollView.scrollTo(0, 0); // Remonter dans la liste
			}
		});

		bottomMenu.addView(item);
	}

	public void removeFavorite()
	{
		int groupID = GarraVia.getEDTManager().getGroup();
		// findViewWithTag compares tags with equals, so the boxed group ID finds the row tagged in
		// addFavorite. If two rows share the ID, only the first one found is removed.
		View view = bottomMenu.findViewWithTag(groupID);
		if (view != null)
			bottomMenu.removeView(view);
	}

	public void removeAllFavorites()
	{
		// Removes from index 1 until one child is left, keeping the add-group row at index 0.
		while (bottomMenu.getChildCount() > 1)
			bottomMenu.removeViewAt(1); // Garder le bouton "Ajouter un groupe"
	}

	public boolean isMenuVisible() 
	{
		// Expects the ScrollView's direct parent to be the DrawerLayout. Any other parent makes
		// this cast throw.
		return ((DrawerLayout) scrollView.getParent()).isDrawerVisible(scrollView);
	}
	
	public void update(MainActivity activity) 
	{
		this.activity = activity;
		
		// Activer / désactiver les boutons de navigation
		if (GarraVia.getEDTManager().getGroup() == -1)
		{
			// A group of -1 means no group is chosen, so all four timetable rows are hidden.
			setItemVisibility(MENU_HOME, View.GONE);
			setItemVisibility(MENU_DAYS, View.GONE);
			setItemVisibility(MENU_WEEKS, View.GONE);
			setItemVisibility(MENU_DAYS_WEEKS, View.GONE);
		}
		else
		{
			boolean daysWeeksPageEnabled = Util.isLandscape() && Settings.getSplitScreen(); // Page "Les deux" disponible ?
			setItemVisibility(MENU_HOME, View.VISIBLE);
			// For example, in portrait the days and weeks rows are VISIBLE and the combined row is
			// GONE; in landscape with split screen it is the reverse.
			setItemVisibility(MENU_DAYS, daysWeeksPageEnabled ? View.GONE : View.VISIBLE);
			setItemVisibility(MENU_WEEKS, daysWeeksPageEnabled ? View.GONE : View.VISIBLE);
			setItemVisibility(MENU_DAYS_WEEKS, daysWeeksPageEnabled ? View.VISIBLE : View.GONE);
		}
	}
}
