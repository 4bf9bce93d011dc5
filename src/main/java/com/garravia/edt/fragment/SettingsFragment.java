package com.garravia.edt.fragment;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.garravia.edt.R;
import com.garravia.edt.page.SettingsPage;

public class SettingsFragment extends PreferenceFragment
{
	// Attributs
	private SettingsPage settingsPage;

	// Constructeur
	public SettingsFragment() {

	}
	/**
	 * The no-argument constructor leaves settingsPage null. Fragments that Android recreates go
	 * through it, hence the null check in onCreate.
	 */
	public SettingsFragment(SettingsPage settingsPage) {
		this.settingsPage = settingsPage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The page can only wire its click handlers once the preferences exist.
		if(settingsPage != null) {
			settingsPage.init();
		}
	}
}
