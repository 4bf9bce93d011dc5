/*
 * Returns a Page given at construction as this fragment's view. onCreateView first removes the
 * page from any earlier parent, since a View can belong to only one parent. The no-argument
 * constructor leaves the page null, so no view is returned.
 */
package com.garravia.edt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garravia.edt.page.Page;

public class WeeksFragment extends Fragment
{
	// Classe
	private static final String TAG = WeeksFragment.class.getSimpleName();

	// Attributs
	private Page weeksPage = null;

	// Constructeur

	public WeeksFragment() {}
	public WeeksFragment(Page weeksPage) {
		this.weeksPage = weeksPage;
	}

	// Affichage
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(weeksPage != null && weeksPage.getParent() != null) {
			((ViewGroup) weeksPage.getParent()).removeView(weeksPage);
		}
		return weeksPage;
	}
}
