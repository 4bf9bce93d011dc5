/*
 * Shows a full-screen splash image that fades in while growing from 70% to full size around its
 * centre over 2.5 seconds. The activity then closes itself 4 seconds after creation. The back key
 * is swallowed, so the splash cannot be left early.
 */
package com.garravia.edt;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.garravia.edt.util.Util;

public class PolymafiaActivity extends Activity
{
	private static final String TAG = PolymafiaActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.setFullscreen(this, true);
		Util.setNoTitle(this);
		
		setContentView(R.layout.polymafia);

		Animation alpha = new AlphaAnimation(0, 1);
		Animation scale = new ScaleAnimation(0.7f, 1, 0.7f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(alpha);
		animation.addAnimation(scale);
		animation.setDuration(2500);

		findViewById(R.id.image).startAnimation(animation);
		
		// The 4-second timer starts in onCreate and runs separately from the animation, leaving
		// the finished image on screen for about 1.5 seconds.
		new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				finish();
			}
		}, 4000);
	} 
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		int eventKeyCode = event.getKeyCode();
		
		switch (eventKeyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Returning true on the back key-up keeps the default back handling from running.
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
