/*
 * Shows a Page supplied at construction as this fragment's view. Before returning the page,
 * onCreateView removes it from any parent it still has, because a View cannot be attached to two
 * parents. With no page, it returns null.
 */
package com.garravia.edt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garravia.edt.page.Page;

public class DaysWeeksFragment extends Fragment
{
	// Classe
	private static final String TAG = DaysWeeksFragment.class.getSimpleName();

	// Attributs
	private Page page;

	// Constructeur

	public DaysWeeksFragment() {}
	public DaysWeeksFragment(Page page) {
		this.page = page;
	}

	// Affichage
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(page != null && page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		return page;
	}
}
