/*
 * Hosts a swipeable strip of fragment tabs chosen from two pairs of parallel tables: three tabs in
 * portrait and two in split (landscape) mode. init inflates the layout and attaches a
 * FragmentStatePagerAdapter. setSplitted swaps the tables and attaches a fresh adapter so the
 * pager rebuilds. The adapter builds each fragment by reflection, handing it the Page that the
 * activity's page manager returns for that tab. onPageSelected reports the shown tab to the
 * activity using the same tab-to-page mapping.
 */
package com.garravia.edt.page;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garravia.edt.PageManager;
import com.garravia.edt.R;
import com.garravia.edt.fragment.DaysFragment;
import com.garravia.edt.fragment.DaysWeeksFragment;
import com.garravia.edt.fragment.HomeFragment;
import com.garravia.edt.fragment.WeeksFragment;

import java.lang.reflect.Constructor;

public class EDTPage extends Page implements ViewPager.OnPageChangeListener {
	@SuppressWarnings("unused")
	private static final String TAG = EDTPage.class.getSimpleName();
	
	/**
	 * Titles and fragment classes are read by the same index, so each title array must keep the
	 * same length and order as its fragment array; getCount uses only the title length.
	 */
	private static final String pagesTitlesPortrait[] = {"ACCUEIL", "JOURS", "SEMAINES"};
	@SuppressWarnings("rawtypes")
	private static final Class pagesFragmentsPortrait[] = {HomeFragment.class, DaysFragment.class, WeeksFragment.class};
	
	private static final String pagesTitlesLandscape[] = {"ACCUEIL", "JOURS + SEMAINES"};
	@SuppressWarnings("rawtypes")
	private static final Class pagesFragmentsLandscape[] = {HomeFragment.class, DaysWeeksFragment.class};
	
	private DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
	private ViewPager mViewPager;
	
	private boolean splitted = false;
	private String pagesTitles[] = pagesTitlesPortrait;
	@SuppressWarnings("rawtypes")
	private Class pagesFragments[] = pagesFragmentsPortrait;
	
	public EDTPage(Context context) {
		super(context, null);
		init(context);
	}
	
	public EDTPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public EDTPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.edt_page, this, true);
		
		// ViewPager and its adapters use support library
		// fragments, so use getSupportFragmentManager.
		mDemoCollectionPagerAdapter =
				new DemoCollectionPagerAdapter(
						getActivity().getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mDemoCollectionPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}
	
	public void goToPage(int pageID) {
		if (mViewPager != null)
			mViewPager.setCurrentItem(pageID);
	}
	
	/**
	 * Reassigning the arrays alone would not change what the pager shows. The new adapter makes
	 * the ViewPager ask again for the count and the items. This relies on init having already set
	 * mViewPager, which every constructor does.
	 */
	public void setSplitted(boolean splitted) {
		this.splitted = splitted;
		if (splitted) {		
			this.pagesTitles = this.pagesTitlesLandscape;
			this.pagesFragments = this.pagesFragmentsLandscape;
		} else {		
			this.pagesTitles = this.pagesTitlesPortrait;
			this.pagesFragments = this.pagesFragmentsPortrait;
		}
		mDemoCollectionPagerAdapter =
				new DemoCollectionPagerAdapter(
						getActivity().getSupportFragmentManager());
		mViewPager.setAdapter(mDemoCollectionPagerAdapter);
	}
	
	@Override
	public void show() {}
	
	public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
		public DemoCollectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int i) {
			@SuppressWarnings("unchecked")
			Constructor<?> con;
			Fragment f = null;
			
			// The tab index doubles as the page id handed to the page manager, except tab 1 in
			// split mode, which maps to DAYS_WEEKS_PAGE. For example, portrait tab 2 gets page 2
			// and WeeksFragment, and split tab 1 gets DAYS_WEEKS_PAGE and DaysWeeksFragment.
			try {
				int page = i;
				// In split mode, the second tab is backed by the days and weeks page
				if (EDTPage.this.splitted && page == 1)
					page = PageManager.DAYS_WEEKS_PAGE;
				
				// Each fragment class needs a public constructor taking a Page. If it is missing
				// or throws, the stack trace is printed and null is returned.
				con = EDTPage.this.pagesFragments[i].getConstructor(Page.class);
				f = (Fragment) con.newInstance(EDTPage.this.getActivity().getPageManager().getPage(page));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return f;
		}
		
		@Override
		public int getCount() {
			return pagesTitles.length;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return pagesTitles[position];
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public void onPageSelected(int page) {
		// In split mode the second tab is the days and weeks page, as in getItem
		getActivity().onPageChanged(splitted && page == 1 ? PageManager.DAYS_WEEKS_PAGE : page);
	}
}
