/*
 * Uses a prebuilt Page as this fragment's view. onCreateView detaches the page from its current
 * parent first, because Android allows a View only one parent. A fragment created without a page
 * yields a null view.
 */
package com.garravia.edt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garravia.edt.page.Page;

public class HomeFragment extends Fragment
{
	// Classe
	private static final String TAG = HomeFragment.class.getSimpleName();

	// Attributs
	private Page homePage;

	// Constructeur
	public HomeFragment() {

	}
	public HomeFragment(Page homePage) {
		this.homePage = homePage;
	}

	// Affichage
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(homePage != null && homePage.getParent() != null) {
			((ViewGroup) homePage.getParent()).removeView(homePage);
		}
		return homePage;
	}

}
