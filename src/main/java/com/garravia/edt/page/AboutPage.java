/*
 * Inflates the about screen and wires its buttons to open web, feedback and social pages through
 * the host activity from getActivity(). The logo and feedback listeners share testerCounter: logo
 * taps increase it, and a feedback tap reads it and then resets it. Exactly TESTER_COUNT logo taps
 * followed by a feedback tap toggle tester mode in Settings and show or hide the debug page in the
 * menu. Any other count opens feedback instead.
 */
package com.garravia.edt.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.util.Util;

public class AboutPage extends Page
{
	// Class
	private static final String TAG = AboutPage.class.getSimpleName();

//	 Listening
	private static final int TESTER_COUNT = 7;
	/**
	 * Counts logo taps since the last feedback tap; only the exact value TESTER_COUNT triggers the
	 * toggle.
	 */
	private int testerCounter = 0;

	// Constructor
	public AboutPage(Context context) {
		this(context, null);
	}
	public AboutPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public AboutPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// Initialisation
	public void init(Context context) {
		// Attaches the layout to this view, so the findViewById lookups below work only after this
		// call.
		LayoutInflater.from(context).inflate(R.layout.about, this, true);

		// Version
		((TextView) findViewById(R.id.version)).setText("Version " + Util.getVersionName());

		// Mentions légales
		findViewById(R.id.legal_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://timetable.example/mentions-legales");
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});

		// Version
		((TextView) findViewById(R.id.version)).setText("v. " + Util.getVersionName());

		// Feedback
		TextView feedback = (TextView) findViewById(R.id.feedback_button);
		feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: seven logo taps, then feedback, toggles tester mode; eight taps fail
				// the equality test, so feedback opens and the counter drops back to zero.
				if(testerCounter == TESTER_COUNT) { // Toggle tester mode
					if(Settings.getTester()) { // Already tester
						Settings.setTester(false);
						// Leaving tester mode also clears the stored tester name; entering it
						// leaves the name untouched.
						Settings.setTesterName("");
						getActivity().getMenu().showDebugPage(false);
						Util.toast(getActivity(), "Vous n'êtes désormais plus testeur !");
					} else { // Not tester
						Settings.setTester(true);
						getActivity().getMenu().showDebugPage(true);
						Util.toast(getActivity(), "Vous êtes désormais testeur !");
					}
				} else { // Open feedback
					Uri uri = Uri.parse("http://feedback.timetable.example");
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				testerCounter = 0;
			}
		});

		// Listening
		findViewById(R.id.about_logo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				testerCounter ++;
			}
		});

		findViewById(R.id.facebook_logo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("fb://page/000000000000000"));
				getActivity().startActivity(i);
			}
		});

		findViewById(R.id.twitter_logo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://twitter.com/TimetableApp");
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}

	@Override
	public void show() {

	}
}
