/*
 * Round-trips data through Db's static methods. Weeks parsed from a JSON template are saved and
 * then read back by group, year and week number. Two name tables are written and then overwritten
 * one entry at a time. A group's six table times are saved with its group list and then updated in
 * place. Each check passes only if the write and the later lookup agree.
 */
package com.garravia.edt.data;

import android.util.SparseArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Db's round trips: weeks by group, year and number; the six name tables; a group's table times. */
@RunWith(RobolectricTestRunner.class)
public class DbTest {

    /**
     * A one-day, one-module week for comp 1 and group 101 in 2026. %d is the week number and '%s'
     * the notes, which JSONObject reads as a single-quoted string.
     */
    private static final String WEEK = "{compID:1,groupID:101,endTime:5,pubKey:7,week:%d,year:2026,days:[{day:2,modules:"
            + "[{startTime:510,duration:90,color:3,category:1,name:3,teachers:[3,4],rooms:[1],groups:[101,102],notes:'%s'}]}]}";

    private static Week week(int num, String notes) throws Exception {
        return DataParser.parseWeek(new JSONObject(String.format(WEEK, num, notes)));
    }

    @Test
    public void weeksComeBackByGroupYearAndNumberAndASavedWeekIsReplaced() throws Exception {
        // Week 49 is saved twice. The second save must replace the first, so "Salle changée" is
        // the comment read back.
        Db.saveWeek(week(49, "Partiel"));
        Db.saveWeek(week(50, "Autre semaine"));
        Db.saveWeek(week(49, "Salle changée"));

        Week back = Db.getWeek(101, 2026, 49);
        assertEquals(49, back.getNum());
        assertEquals(1, back.getCompID());
        assertEquals(5, back.getEndTime());
        Module module = back.getDay(2).getModules().get(0);
        // The end time is start plus duration, 510 + 90 = 600. The JSON field name, 3, comes back
        // as the module id.
        assertEquals(Arrays.asList(510, 600, 3, 1, 3), Arrays.asList(module.getStartTime(), module.getEndTime(),
                module.getColor(), module.getCategoryId(), module.getModuleId()));
        assertEquals(Arrays.asList(3, 4), module.getProfIds());
        assertEquals("Salle changée", module.getComment());
        assertEquals("Autre semaine", Db.getWeek(101, 2026, 50).getDay(2).getModules().get(0).getComment());
        // The same week number under another group, or in another year, finds nothing.
        assertNull(Db.getWeek(102, 2026, 49));
        assertNull(Db.getWeek(101, 2025, 49));
    }

    @Test
    public void nameTablesKeepTheirOwnNamesAndGroupTimesKeepTheirOrder() {
        SparseArray<String> teachers = new SparseArray<>();
        teachers.put(1, "Mme Martin");
        teachers.put(2, "M. Bernard");
        SparseArray<String> rooms = new SparseArray<>();
        rooms.put(1, "Amphi A");
        // Tables 0 and 1 keep their own ids, so id 1 names a teacher in one table and a room in
        // the other.
        Db.saveDb(0, teachers);
        Db.saveDb(1, rooms);
        SparseArray<String> renamed = new SparseArray<>();
        renamed.put(2, "M. Durand");
        // Saving only id 2 again renames that entry and leaves id 1 of table 0 untouched.
        Db.saveDb(0, renamed);

        assertEquals("Mme Martin", Db.getGroupDbItem(0, 1));
        assertEquals("M. Durand", Db.getGroupDbItem(0, 2));
        assertEquals("Amphi A", Db.getGroupDbItem(1, 1));
        assertNull(Db.getGroupDbItem(1, 2));
        // Of ids 2 and 3, only 2 is stored, so the result holds one entry.
        SparseArray<String> some = Db.getGroupDbItems(0, new HashSet<>(Arrays.asList(2, 3)));
        assertEquals(1, some.size());
        assertEquals("M. Durand", some.get(2));

        Group group = new Group();
        group.setID(101);
        group.setName("L1 Informatique - TD1");
        // Six times, one per name table; they must come back in the same order.
        group.setDbTimes(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L));
        TreeMap<Integer, Group> groups = new TreeMap<>();
        groups.put(101, group);
        // Saving under comp 1 also records the group's comp id, which is checked at the end.
        Db.saveGroupList(1, groups);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), Db.getGroupDbTimes(101));
        List<Long> newer = Arrays.asList(11L, 12L, 13L, 14L, 15L, 16L);
        // Replaces the stored times of group 101 alone; getGroup then reads the new list.
        Db.updateGroupDbTimes(101, newer);
        assertEquals(newer, Db.getGroup(101).getDbTimes());
        assertEquals(1, Db.getGroup(101).getCompID());
    }
}
