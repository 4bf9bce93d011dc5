/*
 * Checks the first start, when no school has been chosen yet. The launcher's intent is sent to
 * MainActivity, which finishes at once and starts the school selection. The selection is then
 * built and its two buttons are looked up.
 */
package com.garravia.edt;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartOpensTheSchoolSelection() {
        // Builds the intent Android's launcher would send, so MainActivity is created as on a real
        // start.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();

        // With nothing chosen, MainActivity must hand over straight away: it is already finishing,
        // and its next started activity is the school selection.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SchoolSelectionActivity.class.getName(), next.getComponent().getClassName());

        // setup() runs the activity through create, start and resume, so its layout is inflated
        // before the buttons are looked up. A cast throws if a view with that id is not a Button.
        Activity selection = Robolectric.buildActivity(SchoolSelectionActivity.class, next).setup().get();
        assertNotNull((Button) selection.findViewById(R.id.schools_button));
        assertNotNull((Button) selection.findViewById(R.id.validate_button));
    }
}
