/*
 * Hosts a Page built elsewhere as this fragment's view. onCreateView first detaches the page from
 * any earlier parent, because a View can have only one parent. It returns null when the fragment
 * was made with the no-argument constructor.
 */
package com.garravia.edt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garravia.edt.page.Page;

public class DaysFragment extends Fragment
{
	// Classe
	private static final String TAG = DaysFragment.class.getSimpleName();

	// Attributs
	private Page daysPage = null;

	// Constructeur

	public DaysFragment() {}
	public DaysFragment(Page daysPage) {
		this.daysPage = daysPage;
	}

	// Affichage
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(daysPage != null && daysPage.getParent() != null) {
			((ViewGroup) daysPage.getParent()).removeView(daysPage);
		}
		return daysPage;
	}
}
