/*
 * Binds one Module to a card laid out from R.layout.module. The constructor inflates the layout
 * and caches its text views; setModule then fills them, looking up every name and the colour
 * through GarraVia.getData(). The title joins the category and module names, while teachers, rooms
 * and other groups are each joined into a comma-separated list and shown with a singular or plural
 * string. getModule returns whichever module setModule stored last.
 */
package com.garravia.edt.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.GarraVia;
import com.garravia.edt.data.Module;

/**
 * One schedule entry card: the module's name, time, colour, teachers, rooms, other groups and
 * comment, all taken from a Module and the GarraVia data lookups.
 */
public class ModuleView extends LinearLayout {

	private static final String TAG = ModuleView.class.getSimpleName();

	private final Context context;
	private Module module;
	private final TextView name, date, profs, rooms, groups, comment;

	public ModuleView(final Context context) {
		super(context);

		this.context = context;
		// Passing this as the root attaches the inflated children to this LinearLayout, which is
		// why the findViewById calls below can find them.
		inflate(context, R.layout.module, this);

		name = (TextView) findViewById(R.id.name);
		date = (TextView) findViewById(R.id.date);
		profs = (TextView) findViewById(R.id.profs);
		rooms = (TextView) findViewById(R.id.rooms);
		groups = (TextView) findViewById(R.id.groups);
		comment = (TextView) findViewById(R.id.comment);
		
		// The card spans the full width of its parent and is as tall as its content.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
	}

	public void setModule(Module module) {
		this.module = module;

		// The title is built from up to two parts, for example category "TD" and module "Maths"
		// give "TD : Maths", a module with no category gives just "Maths", and a card with neither
		// leaves the string empty.
		String moduleFinalName = "";

		// -1 means the module has no category
		int categoryId = module.getCategoryId();
		if (categoryId != -1) {
			String categoryName = GarraVia.getData().getCategoryName(
					categoryId);

			// Category names that are only whitespace are skipped, so the " : " separator is only
			// added after real text.
			if (categoryName != null && categoryName.trim().length() > 0) {
				moduleFinalName += categoryName;
			}
		}

		int moduleId = module.getModuleId();
		if (moduleId != -1) {
			String moduleName = GarraVia.getData().getModuleName(moduleId);

			if (moduleName.trim().length() > 0) {
				if (moduleFinalName.length() > 0)
					moduleFinalName += " : " + moduleName;
				else
					moduleFinalName = moduleName;
			}
		}

		// When no name part survives, the title view is set to GONE so it takes no space, rather
		// than being shown empty.
		if (moduleFinalName.trim().length() == 0)
			name.setVisibility(View.GONE);
		else
			name.setText(moduleFinalName);

		date.setText(module.getHoraire());

		// The module stores a colour key, not a colour; the data lookup turns it into the int used
		// as the card background.
		int color = GarraVia.getData().getModuleColor(module.getColor());
		setBackgroundColor(color);

		String profsList = "";
		int profsSize;
		// The size is cached by the assignment in the condition. A separator goes after every name
		// but the last, so ids [a, b, c] become "A, B, C". A count of one selects R.string.prof,
		// otherwise R.string.profs, and the joined list is the format argument.
		if ((profsSize = module.getProfIds().size()) > 0) {
			for (int i = 0; i < profsSize; i++) {
				String prof = GarraVia.getData().getProfName(
						module.getProfIds().get(i));

				profsList += prof;

				if (i < profsSize - 1)
					profsList += ", ";
			}

			int stringId = profsSize == 1 ? R.string.prof : R.string.profs;
			profs.setText(context.getString(stringId, profsList));
		}

		String roomsList = "";
		int roomsSize;
		// Same join and singular or plural choice as for teachers, using the room strings.
		if ((roomsSize = module.getRoomIds().size()) > 0) {
			for (int i = 0; i < roomsSize; i++) {
				String room = GarraVia.getData().getRoomName(
						module.getRoomIds().get(i));

				roomsList += room;

				if (i < roomsSize - 1)
					roomsList += ", ";
			}

			int stringId = roomsSize == 1 ? R.string.room : R.string.rooms;
			rooms.setText(context.getString(stringId, roomsList));
		}

		String otherGroupsList = "";
		int groupsSize;
		// Same pattern for the other groups, except that an empty list hides the view. The teacher
		// and room views are left as inflated when their lists are empty.
		if ((groupsSize = module.getGroupIds().size()) > 0) {
			for (int i = 0; i < groupsSize; i++) {
				String group = GarraVia.getData().getOtherGroupName(
						module.getGroupIds().get(i));

				otherGroupsList += group;

				if (i < groupsSize - 1)
					otherGroupsList += ", ";
			}

			int stringId = groupsSize == 1 ? R.string.group : R.string.groups;
			groups.setText(context.getString(stringId, otherGroupsList));
		} else
			groups.setVisibility(View.GONE);
		
		// An empty comment hides the comment view instead of leaving a blank line.
		if (module.getComment().length() > 0) {
			comment.setText(module.getComment());
		} else {
			comment.setVisibility(View.GONE);
		}
	}

	public Module getModule() {
		return module;
	}
}
