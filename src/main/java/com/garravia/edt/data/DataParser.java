/*
 * Turns the server's JSON reply into model objects keyed by record type. parseData walks a
 * top-level array, reads each object's type, dispatches to the matching parser and stores the
 * result under that type's constant. School, group and week records build new objects, while a
 * comp record updates the Comp already held in GarraVia's data, so a school must be parsed and
 * stored before its comps arrive. Any missing or mistyped field throws JSONException.
 */
package com.garravia.edt.data;

import android.util.SparseArray;

import com.garravia.edt.GarraVia;
import com.garravia.edt.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParser {

	private static final String TAG = DataParser.class.getSimpleName();

	/**
	 * Unknown type values are skipped. Because append behaves like put for a key already present,
	 * two objects of the same type leave only the later one; a reply with types 2 then 3 yields
	 * keys GROUP and WEEK.
	 */
	public static SparseArray<Object> parseData(String data) throws JSONException {
		JSONArray json = new JSONArray(data);
		SparseArray<Object> array = new SparseArray<Object>();

		for(int i = 0; i < json.length(); i++) {
			JSONObject obj = json.getJSONObject(i);
			int type = obj.getInt("type");

			if(type == SCHOOL) {
				array.append(SCHOOL, parseSchool(obj));
			}
			else if(type == COMP) {
				array.append(COMP, parseComp(obj));
			}
			else if(type == GROUP) {
				array.append(GROUP, parseGroup(obj));
			}
			else if(type == WEEK) {
				array.append(WEEK, parseWeek(obj));
			}
		}
		return array;
	}

	/**
	 * Comps get only id, name and search name here; validity, key and groups are filled in later
	 * by parseComp.
	 */
	public static School parseSchool(JSONObject obj) throws JSONException {
		JSONArray comps = obj.getJSONArray("comps");
		School school = new School();

		for(int i = 0; i < comps.length(); i++) {
			JSONObject comp = comps.getJSONObject(i);

			int id = comp.getInt("id");
			String name = comp.getString("name");

			Comp school_comp = new Comp();
			school_comp.setID(id);
			school_comp.setName(name);
			school_comp.setSearchName(Util.createSearchName(name));

			school.addComp(id, school_comp);
		}

		return school;
	}

	/**
	 * Updates the Comp already held in GarraVia's data instead of creating one, so the school list
	 * must already contain compID. Otherwise comp_data is null and the call throws.
	 */
	public static Comp parseComp(JSONObject comp) throws JSONException {

		int comp_id = comp.getInt("compID");
		long comp_key = comp.getLong("compKey");
		long publication = comp.getLong("pubKey");
		long endTime = comp.getLong("endTime");

		Comp comp_data = GarraVia.getData().getComps().get(comp_id);

		// A fresh Validity replaces any earlier one on the shared Comp.
		Validity comp_validity = new Validity();
		comp_validity.setEndTime(endTime);
		comp_validity.setPublication(publication);
		comp_data.setValidity(comp_validity);

		comp_data.setKey(comp_key);

		JSONArray groups = comp.getJSONArray("groups");
		// TreeMap keeps groups ordered by id, and a repeated id keeps the last group read.
		SortedMap<Integer, Group> group_array = new TreeMap<Integer, Group>();

		if(groups.length() > 0) {
			for(int j = 0; j < groups.length(); j++) {
				JSONObject group = groups.getJSONObject(j);

				int group_id = group.getInt("id");
				String group_name = group.getString("name");

				Group group_data = new Group();
				group_data.setID(group_id);
				group_data.setCompID(comp_id);
				group_data.setName(group_name);
				group_data.setSearchName(Util.createSearchName(group_name));

				group_array.put(group_id, group_data);
			}

		}
		// Runs even when groups is empty, which replaces the comp's earlier groups with an empty
		// map.
		comp_data.setGroups(group_array);
		return comp_data;
	}

	public static Group parseGroup(JSONObject obj) throws JSONException {

		int comp_id = obj.getInt("compID");
		Group group = new Group();

		int group_id = obj.getInt("groupID");
		group.setID(group_id);
		group.setCompID(comp_id);

		long endTime = obj.getLong("endTime");
		group.setEndTime(endTime);

		long publication = obj.getLong("pubKey");
		group.setPublication(publication);

		List<Long> db_key = new ArrayList<Long>();

		// Entry i gives the i-th key in the dbTimes list and the value table set at index i, so
		// list order and table indices line up.
		JSONArray dbs = obj.getJSONArray("bdds");
		for(int i = 0; i < dbs.length(); i++) {
			JSONObject db = dbs.getJSONObject(i);

			long bdd_key = db.getLong("bddKey");
			db_key.add(bdd_key);

			SparseArray<String> db_values = new SparseArray<String>();

			// An entry without values still gets an empty table, which keeps the indices
			// contiguous.
			if(db.has("values")) {
				JSONArray values = db.getJSONArray("values");
	
				for(int x = 0; x < values.length(); x++) {
					JSONObject value = values.getJSONObject(x);
					// A repeated id replaces the earlier name.
					db_values.put(value.getInt("id"), value.getString("name"));
				}
			}
			group.setDb(i, db_values);
		}
		group.setDbTimes(db_key);
		group.setLoaded(true);

		return group;
	}

	public static Week parseWeek(JSONObject obj) throws JSONException {
		Week week = new Week();
		int comp_id = obj.getInt("compID");
		int group_id = obj.getInt("groupID");
		week.setCompID(comp_id);
		week.setGroupID(group_id);

		long endTime = obj.getLong("endTime");
		long publication = obj.getLong("pubKey");
		week.setEndTime(endTime);
		week.setPublication(publication);

		// Keeps the full raw JSON of the week alongside the parsed days.
		week.setData(obj.toString());

		int week_num = obj.getInt("week");
		week.setNum(week_num);
		int year = obj.getInt("year");
		week.setYear(year);

		JSONArray days = obj.getJSONArray("days");
	
		for(int i = 0; i < days.length(); i++) {
			JSONObject json_day = days.getJSONObject(i);
			Day day = new Day();
			day.setId(json_day.getInt("day"));
			JSONArray modules = json_day.getJSONArray("modules");

			for(int j = 0; j < modules.length(); j++) {
				JSONObject json_module = modules.getJSONObject(j);
				Module module = new Module();

				module.setStartTime(json_module.getInt("startTime"));
				module.setDuration(json_module.getInt("duration"));
				module.setColor(json_module.getInt("color"));
				module.setCategoryId(json_module.getInt("category"));
				// The name field holds a numeric module id, not text.
				module.setModuleId(json_module.getInt("name"));

				JSONArray profs = json_module.getJSONArray("teachers");
				for(int k = 0; k < profs.length(); k++) {
					module.addProf(profs.getInt(k));
				}

				JSONArray rooms = json_module.getJSONArray("rooms");
				for(int k = 0; k < rooms.length(); k++) {
					module.addRoom(rooms.getInt(k));
				}

				JSONArray groups = json_module.getJSONArray("groups");
				for(int k = 0; k < groups.length(); k++) {
					module.addGroup(groups.getInt(k));
				}

				// notes is required; a module without it makes the whole parse fail.
				module.setComment(json_module.getString("notes"));

				day.addModule(module);
			}
			week.setDay(day.getId(), day);
		}
		return week;
	}

	/**
	 * Type codes read from each object's type field, also used as the keys of parseData's result.
	 */
	private static final int SCHOOL = 0;
	private static final int COMP = 1;
	private static final int GROUP = 2;
	private static final int WEEK = 3;

}
