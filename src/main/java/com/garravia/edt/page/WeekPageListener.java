/*
 * Callbacks a week list uses to report a tapped module and to ask for the view after or before a
 * given one.
 */
package com.garravia.edt.page;

import android.view.View;

import com.garravia.edt.view.ModuleSimpleView;

public interface WeekPageListener {
    public void onModuleClick(ModuleSimpleView moduleView);
    public View onNextModule(ModuleSimpleView moduleView);
    public View onPreviousModule(ModuleSimpleView moduleView);
}
