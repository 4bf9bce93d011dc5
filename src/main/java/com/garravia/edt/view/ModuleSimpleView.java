/*
 * A full-width block for one module, filled with the module's colour and a small centred label.
 * setModule reads the colour and the names from GarraVia.getData() and joins the category and
 * module names into that label. Each call to setModule adds another TextView, so one view shows
 * one module.
 */
package com.garravia.edt.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garravia.edt.GarraVia;
import com.garravia.edt.data.Module;
import com.garravia.edt.util.Util;

public class ModuleSimpleView extends LinearLayout {
    private static final String TAG = ModuleSimpleView.class.getSimpleName();
    private final Context context;

    private Module module;

    public ModuleSimpleView(Context context) {
        super(context);
        this.context = context;

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    public void setModule(Module module) {
        this.module = module;
        int color = GarraVia.getData().getModuleColor(module.getColor());
        setBackgroundColor(color);

        String moduleFinalName = "";

        int categoryId = module.getCategoryId();
        // -1 means no category; a name that is null or blank is also skipped.
        if (categoryId != -1) {
            String categoryName = GarraVia.getData().getCategoryName(categoryId);

            if (categoryName != null && categoryName.trim().length() > 0)
                moduleFinalName += categoryName;
        }

        int moduleId = module.getModuleId();
        if (moduleId != -1) {
            String moduleName = GarraVia.getData().getModuleName(moduleId);

            // Two names give "category : module", for example "TD : Maths". With only one name,
            // that name is the whole label, and with none, no label is added.
            if (moduleName.trim().length() > 0)
                if (moduleFinalName.length() > 0)
                    moduleFinalName += " : " + moduleName;
                else
                    moduleFinalName = moduleName;
        }

        if (moduleFinalName.trim().length() > 0) {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            tv.setGravity(Gravity.CENTER);
            int p = Util.dpToPixels(3);
            // The padding goes on this layout, not on the label, and is set only when a label is
            // added.
            setPadding(p, 0, p, 0);
            tv.setText(moduleFinalName);
            tv.setTextSize(9);
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            addView(tv);
        }
    }

    public Module getModule() {
        return module;
    }
}
