/*
 * Lets the user pick a school from a searchable dialog, then saves it and opens MainActivity. The
 * validate button only changes colour and never becomes disabled, so taps made before a choice
 * only raise a counter. Schools not marked visible are listed only while the counter equals 7
 * exactly: seven taps with no school chosen reveal them, and an eighth tap hides them again.
 */
package com.garravia.edt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garravia.edt.data.DataDownloader;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.SelectionDialog;

public class SchoolSelectionActivity extends Activity
{
	private static final String TAG = SchoolSelectionActivity.class.getSimpleName();
	/**
	 * Compared with ==, so the hidden schools show only at exactly this count.
	 */
	private static final int COUNTER = 7;
	
	private Button schoolsButton;
	private Button validateButton;

	private int schoolID = -1;
	private int startCounter = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(Settings.getTheme());
		setContentView(R.layout.activity_school_selection);
		
		schoolsButton = (Button)findViewById(R.id.schools_button);
		validateButton = (Button)findViewById(R.id.validate_button);

		// Greys out the text only; the button still receives clicks.
		setValidateButtonEnabled(false);
		
		// Bouton des écoles
		schoolsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Boîte de dialogue
				SelectionDialog dialog = new SelectionDialog(SchoolSelectionActivity.this);
				dialog.setTitle("Sélectionnez une école");
				
				for (int id : GarraVia.schools.keySet())
				{
					// Écoles marquées comme "visibles", ou toutes si le compteur de validation vaut COUNTER
					boolean show = GarraVia.schools.get(id).visible;
					if (!show && startCounter != COUNTER)
						continue;
					// Each entry carries a search form of the name built by Util, besides the
					// shown name.
					dialog.addData(id, GarraVia.schools.get(id).name, Util.createSearchName(GarraVia.schools.get(id).name));
				}

				dialog.setOnSelectionListener(new SelectionDialog.OnSelectionListener()
				{
					@Override
					public void onSelection(int id)
					{
						schoolsButton.setText(GarraVia.schools.get(id).name);
						schoolID = id;
						setValidateButtonEnabled(true);
					}
				});

				dialog.updateTitle();
				dialog.show();
			}
		});
		
		// Bouton de validation
		validateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Counted before the check, so taps made before a school is chosen also count.
				startCounter++;

				if (schoolID != -1)
				{
					Log.log(TAG, "École sélectionnée : " + schoolID);
					Settings.setSelectedSchool(schoolID);
					// The downloader is told about the change before MainActivity starts.
					DataDownloader.onSchoolSchanged();
					startActivity(new Intent(SchoolSelectionActivity.this, MainActivity.class));
					// Finishing means back from MainActivity does not return to this screen.
					finish();
				}
			}
		});
	}

	private void setValidateButtonEnabled(boolean enabled)
	{
		if (enabled)
			validateButton.setTextColor(Util.getThemeColor(this, R.attr.text));
		else
			validateButton.setTextColor(Util.getThemeColor(this, R.attr.text_light));
	}
}
