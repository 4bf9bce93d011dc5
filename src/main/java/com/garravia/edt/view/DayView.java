/*
 * Builds the column for one day of a timetable: ModuleView cards in the order the day holds its
 * modules, with a labelled spacer wherever the gap before the next module is at least 30, or one
 * light message when the day has no modules. The view's tag joins year, week and day id with
 * underscores. Only the four-argument constructor calls init; a view made with the other
 * constructors stays empty until init is called.
 */
package com.garravia.edt.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.data.Day;
import com.garravia.edt.data.Module;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;

public class DayView extends LinearLayout {
    private static final String TAG = DayView.class.getSimpleName();
    private static final float HOUR_HEIGHT = 140.0f;

    private LinearLayout modulesLayout;

    public DayView(Context context) {
        super(context);
    }

    public DayView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public DayView(Context context, Day day, int year, int week) {
        super(context);

        init(context, day, year, week);
    }

    /**
     * Inflates R.layout.day into this view, so each call adds another copy of the layout and its
     * modules.
     */
    public void init(Context context, Day day, int year, int week) {
        inflate(context, R.layout.day, this);

        String dayPattern = year + "_" + week + "_" + day.getId();
        setTag(dayPattern);

        modulesLayout = findViewById(R.id.modules_layout);

        int margin = Util.dpToPixels(5.0f);
        int size = day.getModules().size();

        if (size > 0) {
            // latestEnd is the greatest end over all modules placed so far, not just the previous
            // one. A short module inside a longer one therefore opens no false gap before the next
            // module.
            int latestEnd = 0;
            for (int i = 0; i < size; i++) {
                Module module = day.getModules().get(i);
                latestEnd = Math.max(latestEnd, module.getStartTime() + module.getDuration());

                ModuleView moduleView = new ModuleView(context);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, margin, 0, margin); // Set margins between modules
                moduleView.setLayoutParams(params);
                moduleView.setModule(module);
                // Each card is tagged with its index in day.getModules().
                moduleView.setTag(i);
                modulesLayout.addView(moduleView);

                if (i + 1 < size) {
                    Module nextModule = day.getModules().get(i + 1);
                    // Gap between the latest end so far and the next one's start, in getStartTime
                    // units. Start 480 with duration 90 ends at 570; a next start of 600 gives
                    // diff 30. Overlaps give a negative diff and add no spacer.
                    int diff = nextModule.getStartTime() - latestEnd;

                    // Every spacer has the same height, half of HOUR_HEIGHT or 70 dp, whatever the
                    // gap; only its text, from Time.formatDuration, shows the real length.
                    if (diff >= 30) {
                        TextView blank = new TextView(context);
                        blank.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                Util.dpToPixels(HOUR_HEIGHT / 2.0f)));
                        blank.setGravity(Gravity.CENTER);
                        blank.setTextColor(Util.getThemeColor(context, R.attr.text_light));
                        blank.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                        blank.setTextSize(18);
                        blank.setText(Time.formatDuration(diff));
                        modulesLayout.addView(blank);
                    }
                }
            }
        } else {
            TextView noModuleMessage = (TextView) inflate(context, R.layout.light_message, null);
            noModuleMessage.setText("Aucun cours");
            modulesLayout.addView(noModuleMessage);
        }
    }
}
