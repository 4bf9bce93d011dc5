/*
 * Caches a school's timetable data in memory and keeps it in step with Db, Files and
 * DataDownloader: the list of comps, each comp's groups, each group's weeks, and six id-to-name
 * tables. getSchool, getComp, getGroup and getWeek wrap their listener in a Request and queue a
 * task on the single-thread loader. Each task tries memory first, then the database, and downloads
 * only when the cached copy is outdated or missing. It reports success, an error that still
 * carries the cached data, or a fatal error when nothing can be shown. One Validity per comp, with
 * its end time and publication, decides freshness for the comp and all its groups and weeks.
 */
package com.garravia.edt.data;

import android.os.Handler;
import android.util.SparseArray;

import com.garravia.edt.Settings;
import com.garravia.edt.exception.DataException;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Data {
    private final static String TAG = Data.class.getSimpleName();
    /**
     * Age past which the stored school list is downloaded again, compared with Time.get() minus
     * Db.getSchoolTime() in the same units.
     */
    private static final long SCHOOL_TIME_DELAY = 86400L;
    /**
     * Indexes into dbs, into a group's getDbs() list, and the table argument of Db.saveDb,
     * Db.getGroupDbItem and Db.getGroupDbItems.
     */
    private static final int PROFS_MAP = 0,
            ROOMS_MAP = 1,
            OTHER_GROUPS_MAP = 2,
            MODULES_MAP = 3,
            CATEGORIES_MAP = 4,
            COLORS_MAP = 5;
    /**
     * Number of name tables; also the length of the zeroed dbTimes list sent with a group download
     * when no stored times exist.
     */
    private static final int NUM_BDDS = 6;
    private School school;
    /**
     * Comps keyed by ID; getSchool passes this same map to school.setComps, so both hold one map
     * after a load.
     */
    private SortedMap<Integer, Comp> comps;
    /**
     * Weeks keyed by "g" + groupID + "y" + yearID + "w" + weekID, so group 12, year 7, week 5 is
     * "g12y7w5".
     */
    private SortedMap<String, Week> weeks;
    /**
     * One Validity per comp, filled lazily by getValidity; the update methods change these objects
     * in place.
     */
    private SortedMap<Integer, Validity> validities;
    private SortedMap<Integer, Group> groups;
    /**
     * Six id-to-name tables, one per *_MAP index, filled by updateGroup, loadWeekData and the name
     * getters.
     */
    private List<SparseArray<String>> dbs;
    /**
     * Runs the loads one after the other, so no two of them change the maps and name tables at
     * the same time.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    /**
     * The dbs list gets one empty table per index before any load runs, so every dbs.get(*_MAP)
     * finds a table.
     */
    public Data() {
        Db.init();
        Files.init();
        school = new School();
        comps = new TreeMap<Integer, Comp>();
        validities = new TreeMap<Integer, Validity>();
        groups = new TreeMap<Integer, Group>();
        dbs = new ArrayList<SparseArray<String>>();

        for (int i = 0; i < NUM_BDDS; i++)
            dbs.add(new SparseArray<String>());

        weeks = new TreeMap<String, Week>();
    }

    /**
     * Returns at once; the queued task decides whether the school list must be downloaded or can
     * be served from memory or Db.
     */
    public synchronized void getSchool(Handler handler, final Request.SchoolListener schoolListener) {
        final Request request = new Request(handler, schoolListener);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Log.log(TAG, "[Chargement de l'école]");
                Log.log(TAG, "School time : " + Db.getSchoolTime());
                Log.log(TAG, "current time : " + Time.get());
                // With a stored school time of 1000 and a current time of 90000, the difference
                // 89000 exceeds 86400, so the list is downloaded.
                if (Time.get() - Db.getSchoolTime() > SCHOOL_TIME_DELAY) {
                    Log.log(TAG, "École périmée !");
                    try {
                        // generalData hands back the raw download unchanged, so valueAt(0) is the
                        // first object received.
                        school = (School) generalData(DataDownloader.downloadSchool()).valueAt(0);
                        // Comps in the download replace entries with the same ID; comps missing
                        // from it stay in the map.
                        comps.putAll(school.getComps());
                        school.setComps(comps);
                        Db.saveCompList(comps, Time.get());
                        request.onSchoolSuccess(school);
                    } catch (Exception e) {
                        // On a failed download the in-memory list wins, then the Db list, each
                        // reported with onFacListError; onFacListFatalError fires only when both
                        // are empty.
                        if (!school.getComps().isEmpty()) {
                            request.onFacListError(school, e);
                            return;
                        }
                        SortedMap<Integer, Comp> result = Db.getCompList();
                        if (!result.isEmpty()) {
                            comps = result;
                            school.setComps(result);
                            request.onFacListError(school, e);
                            return;
                        }
                        request.onFacListFatalError(e);
                    }
                } else if (!school.getComps().isEmpty())
                    request.onSchoolSuccess(school);
                else {
                    SortedMap<Integer, Comp> result = Db.getCompList();
                    if (!result.isEmpty()) {
                        comps = result;
                        school.setComps(result);
                        request.onSchoolSuccess(school);
                    }
                }
            }
        });
    }

    /**
     * Same three tiers as getSchool: a fresh comp with groups in memory, then groups stored in Db,
     * then a download.
     */
    public synchronized void getComp(final int compID, Handler handler, final Request.CompListener compListener) {
        final Request request = new Request(handler, compListener);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Log.log(TAG, "[Chargement de la composante ID " + compID + "]");
                Comp comp = comps.get(compID);
                Validity validity = getValidity(compID);
                // A comp counts as in memory only once its groups are set; comps known only from
                // the school list fall through to Db.
                if (comp != null && comp.getGroups() != null) {
                    Log.log(TAG, "Composante dans la RAM");
                    if (validity.isOutDated()) {
                        Log.log(TAG, "Composante périmée");
                        try {
                            // The outdated comp's key goes with the download; on failure the old
                            // comp, groups included, is still returned.
                            Comp newComp = (Comp) generalData(DataDownloader.downloadFac(compID, comp.getKey())).valueAt(0);
                            comp = updateComp(newComp, comp);
                            request.onCompSuccess(comp);
                            return;
                        } catch (Exception e) {
                            request.onCompError(comp, e);
                            return;
                        }
                    } else if (Files.isCompLoaded(compID)) {
                        SortedMap<Integer, Group> groups = Db.getGroupList(compID);
                        comp.setGroups(groups);
                        Data.this.groups.putAll(groups);
                        request.onCompSuccess(comp);
                        return;
                    }
                }
                Log.log(TAG, "Composante pas dans la RAM ou non chargée");
                // A stored key of 0 is treated as no stored comp and skips straight to the
                // download.
                if (Db.getCompKey(compID) != 0L) {
                    Log.log(TAG, "Composante en BDD");
                    // After a restart the comp may be in the database only
                    if (comp == null)
                        comp = Db.getCompList().get(compID);
                    SortedMap<Integer, Group> groups = Db.getGroupList(compID);
                    // Groups are attached even when the check below fails, so a failed download
                    // can still return them through onCompError.
                    comp.setGroups(groups);
                    Data.this.groups.putAll(groups);
                    Log.log(TAG, "Comp endTime : " + validity.getEndTime());
                    Log.log(TAG, "Temps actuel : " + Time.get());
                    if (validity.isValid() && Files.isCompLoaded(compID)) {
                        request.onCompSuccess(comp);
                        return;
                    }
                }
                Log.log(TAG, "Composante pas en BDD ou plus valide");
                try {
                    // This download sends only the ID, unlike the outdated-in-memory case above.
                    Comp newComp = (Comp) generalData(DataDownloader.downloadFac(compID)).valueAt(0);
                    comp = updateComp(newComp, comp);
                    request.onCompSuccess(comp);
                } catch (Exception e) {
                    // Fatal only when there is no comp with groups to fall back on.
                    if (comp == null || comp.getGroups() == null)
                        request.onCompFatalError(e);
                    else
                        request.onCompError(comp, e);
                }
            }
        });
    }

    /**
     * Saves the downloaded comp's key and groups, then merges validity. A later end time counts as
     * newer data. If that end time is already past, it is moved to now + 600: stored end 500, new
     * end 800, now 1000 gives 1600. If the publication changed, the comp's cached files are
     * cleared. The downloaded validity then replaces the stored one, even when its end time is not
     * later.
     */
    private Comp updateComp(Comp comp, Comp oldComp) {
        int compID = comp.getID();
        Validity validity = getValidity(compID);

        Db.updateCompKey(compID, comp.getKey());
        Db.saveGroupList(compID, comp.getGroups());
        groups.putAll(comp.getGroups());

        if (comp.getValidity().getEndTime() > validity.getEndTime()) {
            Log.log(TAG, "Composante périmée");
            if (comp.getValidity().getEndTime() < Time.get())
                comp.getValidity().setEndTime(Time.get() + 600);
            if (validity.getPublication() != comp.getValidity().getPublication())
                Files.clearComp(compID);
        }
        validities.put(compID, comp.getValidity());
        Db.saveValidity(compID, comp.getValidity());
        Files.addComp(compID);
        comps.put(compID, comp);
        return comp;
    }

    /**
     * Same tiers as getComp, with freshness taken from the Validity of the group's comp; the
     * download carries the group's dbTimes list.
     */
    public synchronized void getGroup(final int groupID, Handler handler, final Request.GroupListener groupListener) {
        final Request request = new Request(handler, groupListener);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Log.log(TAG, "[Chargement du groupe ID " + groupID + "]");
                Group group = groups.get(groupID);
                List<Long> dbTimes;

                // Only a loaded group counts as present, not a bare entry listed under a comp.
                if (group != null && group.isLoaded()) {

                    Validity validity = getValidity(group.getCompID());
                    Log.log(TAG, "Groupe dans la RAM");
                    if (validity.isOutDated()) {
                        Log.log(TAG, "Composante du groupe périmée");
                        try {
                            // The group's current dbTimes go with the download.
                            Group newGroup = (Group) generalData(DataDownloader.downloadGroup(groupID, group.getDbTimes())).valueAt(0);
                            group = updateGroup(newGroup);
                            request.onGroupSuccess(group);
                            return;
                        } catch (Exception e) {
                            request.onGroupError(group, e);
                            return;
                        }
                    } else {
                        Log.log(TAG, "...et à jour !");
                        if (Files.isGroupLoaded(group.getCompID(), groupID)) {
                            request.onGroupSuccess(group);
                            return;
                        }
                    }
                }

                Log.log(TAG, "Groupe pas dans la RAM ou non chargé");
                // Six zeros are sent when Db has no group; if it has one, the stored times replace
                // them below.
                dbTimes = new ArrayList<Long>();
                for (int i = 0; i < NUM_BDDS; i++)
                    dbTimes.add(0L);
                Group groupTmp = Db.getGroup(groupID);
                if (groupTmp != null) {
                    // A Db copy replaces only a missing or unloaded group; a loaded group in
                    // memory is kept.
                    if (group == null || !group.isLoaded()) {
                        group = groupTmp;
                        group.setLoaded(true);
                        groups.put(groupID, group);
                    }
                    dbTimes = Db.getGroupDbTimes(groupID);
                    // A first time of 0 is treated as no stored times, so the group is downloaded
                    // even though Db.getGroup found it.
                    if (dbTimes.get(0) != 0L) {
                        Log.log(TAG, "Groupe en BDD");
                        group.setDbTimes(dbTimes);

                        Validity validity = getValidity(group.getCompID());
                        Log.log(TAG, "Comp endTime : " + validity.getEndTime());
                        Log.log(TAG, "Temps actuel : " + Time.get());
                        Log.log(TAG, "Valide : " + validity.isValid());
                        if (validity.isValid()) {
                            if (Files.isGroupLoaded(group.getCompID(), groupID)) {
                                Log.log(TAG, "Le File du groupe existe");
                                request.onGroupSuccess(group);
                                return;
                            } else
                                Log.log(TAG, "Le File du groupe n'existe pas");
                        }
                    }
                }

                Log.log(TAG, "Groupe pas en BDD ou composante associée plus valide");
                try {
                    Group newGroup = (Group) generalData(DataDownloader.downloadGroup(groupID, dbTimes)).valueAt(0);
                    group = updateGroup(newGroup);
                    request.onGroupSuccess(group);
                } catch (Exception e) {
                    // Fatal only when no loaded group exists to return with the error.
                    if (group == null || !group.isLoaded())
                        request.onGroupFatalError(e);
                    else
                        request.onGroupError(group, e);
                }
            }
        });
    }

    /**
     * Persists a downloaded group and merges its end time and publication into its comp's
     * Validity.
     */
    private Group updateGroup(Group group) {
        int groupID = group.getID();
        int compID = group.getCompID();
        Validity validity = getValidity(compID);
        // The name comes from getGroupName before groups.put below, so it is the old in-memory or
        // Db name, or null when neither has one.
        group.setName(getGroupName(groupID));

        if (group.getName() != null)
            group.setSearchName(Util.createSearchName(group.getName()));

        Db.saveGroup(group);
        Db.updateGroupDbTimes(groupID, group.getDbTimes());

        // Each table the group brings replaces the in-memory table at that index and is saved;
        // tables past getDbs().size() keep their old contents.
        for (int i = 0; i < group.getDbs().size(); i++) {
            dbs.set(i, group.getDbs().get(i));
            Db.saveDb(i, group.getDbs().get(i));
        }

        // Same rule as updateComp: only a later end time triggers the publication check, and a
        // past end time is moved to now + 600.
        if (group.getEndTime() > validity.getEndTime()) {
            Log.log(TAG, "Composante du groupe périmée");
            if (group.getEndTime() < Time.get())
                group.setEndTime(Time.get() + 600);
            // A publication of 0 means none has been recorded yet for this comp, so it is taken
            // from the group instead of clearing the comp's files; the group's publication is kept
            // from then on, as updateComp keeps the comp's.
            if (validity.getPublication() == 0)
                validity.setPublication(group.getPublication());
            else
                if (validity.getPublication() != group.getPublication())
                    Files.clearComp(compID);
            validity.setPublication(group.getPublication());
        }
        // Unlike updateComp, the group's end time is always written, so a shorter one also lowers
        // the comp's end time.
        validity.setEndTime(group.getEndTime());
        validities.put(compID, validity);
        Db.saveValidity(compID, validity);
        // Files.addGroup runs after any Files.clearComp above, so the group is recorded after the
        // clear and not wiped by it.
        Files.addGroup(compID, groupID);
        groups.put(groupID, group);
        return group;
    }

    /**
     * Same tiers as getGroup, cached by the key in weeks; each path fills the name tables with
     * loadWeekData before calling the listener.
     */
    public synchronized void getWeek(final int groupID, final int yearID, final int weekID, Handler handler, final Request.WeekListener weekListener) {
        final Request request = new Request(handler, weekListener);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Log.log(TAG, "[Chargement de la semaine " + weekID + " de " + yearID + "]");
                Week week = weeks.get("g" + groupID + "y" + yearID + "w" + weekID);
                if (week != null) {

                    Validity validity = getValidity(week.getCompID());
                    Log.log(TAG, "Groupe dans la RAM");
                    if (validity.isOutDated()) {
                        Log.log(TAG, "Composante de la semaine périmée");
                        try {
                            Week newWeek = (Week) generalData(DataDownloader.downloadWeek(groupID, yearID, weekID)).valueAt(0);
                            week = updateWeek(newWeek);
                            // Names for the week's ids are loaded before the listener runs, so its
                            // name lookups find them in memory.
                            loadWeekData(week);
                            request.onWeekSuccess(week);
                            return;
                        } catch (Exception e) {
                            loadWeekData(week);
                            request.onWeekError(week, e);
                            return;
                        }
                    } else {
                        if (Files.isWeekLoaded(week.getCompID(), groupID, yearID, weekID)) {
                            loadWeekData(week);
                            request.onWeekSuccess(week);
                            return;
                        }
                    }
                }
                Log.log(TAG, "Semaine pas dans la RAM ou non chargée");
                Week weekTmp = Db.getWeek(groupID, yearID, weekID);
                if (weekTmp != null) {
                    // A week already in memory is kept; the Db copy is used only when memory has
                    // none.
                    if (week == null)
                        week = weekTmp;
                    Log.log(TAG, "Semaine en BDD");

                    Validity validity = getValidity(week.getCompID());
                    Log.log(TAG, "Comp endTime : " + validity.getEndTime());
                    Log.log(TAG, "Temps actuel : " + Time.get());
                    Log.log(TAG, "Valide : " + validity.isValid());
                    if (validity.isValid() && Files.isWeekLoaded(week.getCompID(), groupID, yearID, weekID)) {
                        // A week from Db enters the weeks cache only when its comp is valid and
                        // its files exist.
                        weeks.put("g" + groupID + "y" + yearID + "w" + weekID, week);
                        loadWeekData(week);
                        request.onWeekSuccess(week);
                        return;
                    }
                }
                Log.log(TAG, "Semaine pas en BDD ou composante associée plus valide ou pas dans Files");
                try {
                    Week newWeek = (Week) generalData(DataDownloader.downloadWeek(groupID, yearID, weekID)).valueAt(0);
                    week = updateWeek(newWeek);
                    loadWeekData(week);
                    // newWeek is the same object updateWeek returned, so this matches week.
                    request.onWeekSuccess(newWeek);
                } catch (Exception e) {
                    // Any week found in memory or Db is returned with the error; fatal only when
                    // neither had one.
                    if (week != null) {
                        loadWeekData(week);
                        request.onWeekError(week, e);
                    }
                    else
                        request.onWeekFatalError(e);
                }
            }
        });
    }

    /**
     * Applies the validity merge of updateGroup using the week's end time and publication, then
     * records the week in Files, Db and the weeks cache.
     */
    private Week updateWeek(Week week) {
        int weekID = week.getNum(),
                yearID = week.getYear(),
                groupID = week.getGroupID(),
                compID = week.getCompID();
        Validity validity = getValidity(compID);
        if (week.getEndTime() > validity.getEndTime()) {
            Log.log(TAG, "Composante du groupe périmée");
            if (week.getEndTime() < Time.get())
                week.setEndTime(Time.get() + 600);
            // Same rule as for groups: publication 0 means unset and is adopted, any other
            // mismatch clears the comp's cached files, then the week's publication is kept.
            if (validity.getPublication()== 0)
                validity.setPublication(week.getPublication());
            else
                if (validity.getPublication() != week.getPublication())
                    Files.clearComp(compID);
            validity.setPublication(week.getPublication());
        }

        // Always written, even when earlier than the stored end time.
        validity.setEndTime(week.getEndTime());
        validities.put(compID, validity);
        Db.saveValidity(compID, validity);
        Files.addWeek(compID, groupID, yearID, weekID);
        Db.saveWeek(week);
        weeks.put("g" + groupID + "y" + yearID + "w" + weekID, week);
        return week;
    }

    /**
     * Gathers, per table, the ids used by the week's modules that have no name in memory, then
     * fetches each table's missing ids from Db in one call. A category, module or color of -1
     * means none and is skipped. The HashSets drop duplicate ids, so an id used by many modules is
     * asked for once.
     */
    private void loadWeekData(Week week) {
        List<HashSet<Integer>> dataToLoad = new ArrayList<HashSet<Integer>>();
        for (int i = 0; i < NUM_BDDS; i++)
            dataToLoad.add(new HashSet<Integer>());

        for (Day day : week.getDays())
            for (Module module : day.getModules()) {

                if (module.getCategoryId() != -1)
                    if (dbs.get(CATEGORIES_MAP).get(module.getCategoryId()) == null)
                        dataToLoad.get(CATEGORIES_MAP).add(module.getCategoryId());

                if (module.getModuleId() != -1)
                    if (dbs.get(MODULES_MAP).get(module.getModuleId()) == null)
                        dataToLoad.get(MODULES_MAP).add(module.getModuleId());

                if (module.getColor() != -1)
                    if (dbs.get(COLORS_MAP).get(module.getColor()) == null)
                        dataToLoad.get(COLORS_MAP).add(module.getColor());

                for (Integer prof : module.getProfIds())
                    if (dbs.get(PROFS_MAP).get(prof) == null)
                        dataToLoad.get(PROFS_MAP).add(prof);

                for (Integer room : module.getRoomIds())
                    if (dbs.get(ROOMS_MAP).get(room) == null)
                        dataToLoad.get(ROOMS_MAP).add(room);

                for (Integer group : module.getGroupIds())
                    if (dbs.get(OTHER_GROUPS_MAP).get(group) == null)
                        dataToLoad.get(OTHER_GROUPS_MAP).add(group);
            }

        // Tables with nothing missing are skipped, so a week whose names are all cached makes no
        // Db call.
        for (int i = 0; i < NUM_BDDS; i++)
            if (dataToLoad.get(i).size() > 0) {
                SparseArray<String> data = Db.getGroupDbItems(i, dataToLoad.get(i));
                // Only keys Db returns are copied; ids it lacks stay unset and are asked for again
                // next time.
                for (int j = 0; j < data.size(); j++) {
                    int key = data.keyAt(j);
                    dbs.get(i).put(key, data.get(key));
                }
            }
    }

    /**
     * Looks in memory, then Db, then falls back to a new Validity. The result is cached so later
     * calls and the update methods share one object per comp.
     */
    private Validity getValidity(int compID) {
        Validity validity = validities.get(compID);
        if (validity == null) {
            validity = Db.getValidity(compID);
            if (validity == null)
                validity = new Validity();
            validities.put(compID, validity);
        }
        return validity;
    }

    public SparseArray<Object> generalData(SparseArray<Object> rawData) {
        return rawData;
    }

    /**
     * Not synchronized, but still runs on the loader. Clearing the comp's files makes later Files
     * checks fail, so the next get for that comp, its groups or its weeks downloads again. A group
     * not in memory yields onUpdateError.
     */
    public void update(final int groupID, Handler handler, final Request.UpdateListener updateListener) {
        final Request request = new Request(handler, updateListener);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Group group = groups.get(groupID);
                if (group == null)
                    request.onUpdateError(new DataException());
                else {
                    int compID = groups.get(groupID).getCompID();
                    Files.clearComp(compID);
                    request.onUpdateDone();
                }
            }
        });
    }

    public SortedMap<Integer, Comp> getComps() {
        return school.getComps();
    }

    public SortedMap<Integer, Group> getGroups(int facId) {
        return school.getComps().get(facId).getGroups();
    }

    /**
     * Runs on the caller's thread, not the loader; on a miss it reads Db.getGroup and stores the
     * result in groups.
     */
    public Group getGroup(int groupID) {
        Group group;
        if (groups.get(groupID) != null)
            group = groups.get(groupID);
        else {
            group = Db.getGroup(groupID);
            groups.put(groupID, group);
        }
        return group;
    }

    public String getGroupName(int groupID) {
        String name;
        Group group = groups.get(groupID);
        // A group in memory that is not loaded is looked up in Db instead; the result is null when
        // Db has none.
        if (group == null || !group.isLoaded()) {
            group = Db.getGroup(groupID);
            name = (group != null) ? group.getName() : null;
        } else
            name = group.getName();
        return name;
    }

    /**
     * Checks the memory table, then one Db item, and caches the answer. A null from Db is stored,
     * but SparseArray.get returns null for it, so Db is asked again next time.
     */
    public String getCategoryName(int categoryId) {
        String category = dbs.get(CATEGORIES_MAP).get(categoryId);
        if (category == null) {
            category = Db.getGroupDbItem(CATEGORIES_MAP, categoryId);
            dbs.get(CATEGORIES_MAP).put(categoryId, category);
        }
        return category;
    }

    public String getModuleName(int moduleId) {
        String module = dbs.get(MODULES_MAP).get(moduleId);
        if (module == null) {
            module = Db.getGroupDbItem(MODULES_MAP, moduleId);
            dbs.get(MODULES_MAP).put(moduleId, module);
        }
        return module;
    }

    /**
     * Same lookup as getCategoryName, but converts the stored hex text to an ARGB int, defaulting
     * to 0xFFFFFFCC when no color is stored.
     */
    public int getModuleColor(int colorId) {
        String color = dbs.get(COLORS_MAP).get(colorId);
        int result = 0xFFFFFFCC;
        if (color == null) {
            color = Db.getGroupDbItem(COLORS_MAP, colorId);
            dbs.get(COLORS_MAP).put(colorId, color);
        }
        if (color != null) {
            // "336699" becomes "FF336699", parsed as the long 4281558681 and cast to the int
            // 0xFF336699. "FFFFFF" gives 0xFFFFFFFF, which is -1 as an int and is replaced by the
            // default.
            result = (int) Long.parseLong("FF" + color , 16);
            if (result == -1)
                result = 0xFFFFFFCC;
        }
        return result;
    }

    /**
     * Same memory-then-Db lookup and caching as getCategoryName, for the PROFS_MAP table.
     */
    public String getProfName(int profId) {
        String prof = dbs.get(PROFS_MAP).get(profId);
        if (prof == null) {
            prof = Db.getGroupDbItem(PROFS_MAP, profId);
            dbs.get(PROFS_MAP).put(profId, prof);
        }
        return prof;
    }

    /**
     * Same memory-then-Db lookup and caching as getCategoryName, for the ROOMS_MAP table.
     */
    public String getRoomName(int roomId) {
        String room = dbs.get(ROOMS_MAP).get(roomId);
        if (room == null) {
            room = Db.getGroupDbItem(ROOMS_MAP, roomId);
            dbs.get(ROOMS_MAP).put(roomId, room);
        }
        return room;
    }

    /**
     * Same memory-then-Db lookup and caching as getCategoryName, for the OTHER_GROUPS_MAP table.
     */
    public String getOtherGroupName(int otherGroupId) {
        String group = dbs.get(OTHER_GROUPS_MAP).get(otherGroupId);
        if (group == null) {
            group = Db.getGroupDbItem(OTHER_GROUPS_MAP, otherGroupId);
            dbs.get(OTHER_GROUPS_MAP).put(otherGroupId, group);
        }
        return group;
    }

    /**
     * Runs on the caller's thread, not the loader. It empties Db, Files, every map and name table,
     * resets the stored school time, and sets the selected comp and group back to -1.
     */
    public void clearAll() {
        Db.clear();
        Files.clear();
        school.getComps().clear();
        comps.clear();
        groups.clear();
        weeks.clear();
        validities.clear();
        for (SparseArray<String> map : dbs)
            if (map != null)
                map.clear();
        Db.resetSchoolTime();
        Settings.setSelectedComp(-1);
        Settings.setSelectedGroup(-1, "");
    }
}
