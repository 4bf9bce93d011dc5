/*
 * Tests of DataParser.parseData, which turns a JSON array of replies into a SparseArray keyed by
 * reply type: 0 for the school, 1 for a comp, 2 for a group and 3 for a week. They also cover Db's
 * storage of comps, groups, per-group table keys and table entries. Maps come back sorted by id,
 * whatever order the input used. Search names are the lowercased names with their accents removed.
 * The server test is the only one that needs the stub school server running.
 */
package com.garravia.edt;

import android.util.SparseArray;

import com.garravia.edt.data.Comp;
import com.garravia.edt.data.DataDownloader;
import com.garravia.edt.data.DataParser;
import com.garravia.edt.data.Db;
import com.garravia.edt.data.Group;
import com.garravia.edt.data.Module;
import com.garravia.edt.data.School;
import com.garravia.edt.data.Week;
import com.garravia.edt.exception.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules under choosing a component and a group: DataParser's replies, Db's comps and groups. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceDataTest {

    @Test
    public void schoolThenCompReplyFillTheSameComps() throws Exception {
        // The comps arrive as 7 then 3 and are read back as 3, 7. A bare school entry leaves
        // groups null, which marks a comp that is not loaded yet.
        School school = (School) DataParser.parseData(
                "[{\"type\":0,\"comps\":[{\"id\":7,\"name\":\"UFR Économie\"},{\"id\":3,\"name\":\"IUT\"}]}]").get(0);
        assertEquals(Arrays.asList(3, 7), List.copyOf(school.getComps().keySet()));
        assertEquals("ufr economie", school.getComps().get(7).getSearchName());
        assertNull(school.getComps().get(7).getGroups());

        // A comp reply completes the comp of the school's list, as Data keeps it.
        GarraVia.getData().getComps().putAll(school.getComps());
        // The type 9 entry adds nothing to the result, so it holds one reply. compKey 5000000000
        // is beyond int range and checks that the key is kept as a long.
        SparseArray<Object> reply = DataParser.parseData("[{\"type\":9},{\"type\":1,\"compID\":7,\"compKey\":5000000000,"
                + "\"pubKey\":42,\"endTime\":1700000000,\"groups\":[{\"id\":72,\"name\":\"M2 Éco\"},{\"id\":71,\"name\":\"M1\"}]}]");
        assertEquals(1, reply.size());
        Comp comp = (Comp) reply.get(1);
        assertSame(school.getComps().get(7), comp);
        assertEquals(5000000000L, comp.getKey());
        assertEquals(1700000000L, comp.getValidity().getEndTime());
        assertEquals(42L, comp.getValidity().getPublication());
        assertEquals(Arrays.asList(71, 72), List.copyOf(comp.getGroups().keySet()));
        Group group = comp.getGroups().get(72);
        assertEquals("M2 Éco", group.getName());
        assertEquals("m2 eco", group.getSearchName());
        assertEquals(7, group.getCompID());
    }

    @Test
    public void groupAndWeekReplies() throws Exception {
        // The six bdds entries give getDbTimes their bddKeys in order, and getDbs one table per
        // entry at the same index. The entry with no values array, key 12, yields an empty table.
        Group group = (Group) DataParser.parseData("[{\"type\":2,\"compID\":7,\"groupID\":72,\"endTime\":1700000000,"
                + "\"pubKey\":42,\"bdds\":[{\"bddKey\":11,\"values\":[{\"id\":1,\"name\":\"Mme Martin\"}]},{\"bddKey\":12},"
                + "{\"bddKey\":13,\"values\":[]},{\"bddKey\":14,\"values\":[{\"id\":4,\"name\":\"Algèbre\"}]},"
                + "{\"bddKey\":15,\"values\":[{\"id\":2,\"name\":\"TD\"}]},{\"bddKey\":16,\"values\":[{\"id\":3,\"name\":\"3366CC\"}]}]}]").get(2);
        assertTrue(group.isLoaded());
        assertEquals(72, group.getID());
        assertEquals(7, group.getCompID());
        assertEquals(1700000000L, group.getEndTime());
        assertEquals(42L, group.getPublication());
        assertEquals(Arrays.asList(11L, 12L, 13L, 14L, 15L, 16L), group.getDbTimes());
        assertEquals("Mme Martin", group.getDbs().get(0).get(1));
        assertEquals(0, group.getDbs().get(1).size());
        assertEquals("Algèbre", group.getDbs().get(3).get(4));
        assertEquals("TD", group.getDbs().get(4).get(2));
        assertEquals("3366CC", group.getDbs().get(5).get(3));

        // The days come as 1 then 0 and are placed by their day number. The JSON fields map as
        // name to module id, category to category id and teachers to prof ids. getData returns
        // this week object's text exactly, without the array around it.
        String json = "{\"type\":3,\"compID\":7,\"groupID\":72,\"endTime\":1700000000,\"pubKey\":42,\"week\":9,\"year\":2024,"
                + "\"days\":[{\"day\":1,\"modules\":[{\"startTime\":615,\"duration\":90,\"color\":3,\"category\":2,\"name\":4,"
                + "\"teachers\":[1,5],\"rooms\":[8],\"groups\":[72,73],\"notes\":\"Contrôle\"}]},{\"day\":0,\"modules\":[]}]}";
        Week week = (Week) DataParser.parseData("[" + json + "]").get(3);
        assertEquals(9, week.getNum());
        assertEquals(2024, week.getYear());
        assertEquals(72, week.getGroupID());
        assertEquals(7, week.getCompID());
        assertEquals(json, week.getData());
        assertEquals(0, week.getDay(0).getModules().size());
        Module module = week.getDay(1).getModules().get(0);
        assertEquals(615, module.getStartTime());
        assertEquals(90, module.getDuration());
        assertEquals(3, module.getColor());
        assertEquals(2, module.getCategoryId());
        assertEquals(4, module.getModuleId());
        assertEquals(Arrays.asList(1, 5), module.getProfIds());
        assertEquals(List.of(8), module.getRoomIds());
        assertEquals(Arrays.asList(72, 73), module.getGroupIds());
        assertEquals("Contrôle", module.getComment());
        // Day 2 is absent from the reply and reads as null, not as an empty day.
        assertNull(week.getDay(2));
    }

    @Test
    public void rejectedReplyIsAParseError() throws Exception {
        // downloadFac(99) and downloadWeek(999, 2024, 3) both get a reply the parser rejects, and
        // both must fail with ParseException.
        SchoolServer server = SchoolServer.start(80);
        try {
            Settings.setSelectedSchool(1);
            DataDownloader.onSchoolSchanged();
            assertThrows(ParseException.class, () -> DataDownloader.downloadFac(99));
            assertThrows(ParseException.class, () -> DataDownloader.downloadWeek(999, 2024, 3));
        } finally {
            server.stop();
        }
    }

    @Test
    public void compsRoundTrip() {
        SortedMap<Integer, Comp> comps = new TreeMap<>();
        for (int id : new int[]{2, 1}) {
            Comp comp = new Comp();
            comp.setID(id);
            comp.setName("Composante " + id);
            comp.setSearchName("composante " + id);
            comps.put(id, comp);
        }
        // The school time is stored along with the list. A comp that never had its key set reads
        // 0.
        Db.saveCompList(comps, 1234L);
        assertEquals(1234L, Db.getSchoolTime());
        assertEquals(0L, Db.getCompKey(2));

        Db.updateCompKey(2, 5000000000L);
        comps.get(1).setName("Composante un");
        comps.remove(2);
        // Comp 2 is left out of this save yet still reads back, with its name and its key. Comp
        // 1's new name replaces the old one.
        Db.saveCompList(comps, 1300L);
        SortedMap<Integer, Comp> read = Db.getCompList();
        assertEquals(Arrays.asList(1, 2), List.copyOf(read.keySet()));
        assertEquals("Composante un", read.get(1).getName());
        assertEquals("composante 2", read.get(2).getSearchName());
        assertEquals(5000000000L, Db.getCompKey(2));
        assertEquals(5000000000L, Db.getCompList().get(2).getKey());
    }

    @Test
    public void groupsRoundTrip() {
        SortedMap<Integer, Group> groups = new TreeMap<>();
        for (int id : new int[]{72, 71}) {
            Group group = new Group();
            group.setID(id);
            group.setName("Groupe " + id);
            group.setSearchName("groupe " + id);
            // The last key is id * 1000000000L, 72000000000 for group 72, and must survive as a
            // long.
            group.setDbTimes(Arrays.asList(1L, 2L, 3L, 4L, 5L, id * 1000000000L));
            groups.put(id, group);
        }
        Db.saveGroupList(7, groups);
        // An empty group list reads back as an empty map, not null, and each group read back takes
        // its comp id from the saveGroupList call.
        Db.saveGroupList(8, new TreeMap<>());
        SortedMap<Integer, Group> read = Db.getGroupList(7);
        assertEquals(Arrays.asList(71, 72), List.copyOf(read.keySet()));
        assertEquals("groupe 72", read.get(72).getSearchName());
        assertEquals(7, read.get(72).getCompID());
        assertTrue(Db.getGroupList(8).isEmpty());
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 72000000000L), Db.getGroupDbTimes(72));
        assertEquals("Groupe 71", Db.getGroup(71).getName());
        assertEquals(groups.get(71).getDbTimes(), Db.getGroup(71).getDbTimes());
        // Unknown group ids give null for both the table keys and the group.
        assertNull(Db.getGroupDbTimes(99));
        assertNull(Db.getGroup(99));

        // As a downloaded group is stored: the row, then its tables' keys and names.
        Group group = new Group();
        group.setID(73);
        group.setCompID(8);
        group.setName("Groupe 73");
        // A group saved on its own starts with six zero table keys until updateGroupDbTimes
        // replaces them.
        Db.saveGroup(group);
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L, 0L, 0L), Db.getGroupDbTimes(73));
        Db.updateGroupDbTimes(73, Arrays.asList(6L, 5L, 4L, 3L, 2L, 1L));
        assertEquals(Arrays.asList(6L, 5L, 4L, 3L, 2L, 1L), Db.getGroup(73).getDbTimes());
        assertEquals(8, Db.getGroup(73).getCompID());
        SparseArray<String> modules = new SparseArray<>();
        modules.put(4, "Algèbre");
        modules.put(5, "Anglais");
        // Entries are stored per table. The same id in table 4 is not found, and getGroupDbItems
        // returns only the requested ids that exist: of 5 and 6, only 5.
        Db.saveDb(3, modules);
        assertEquals("Algèbre", Db.getGroupDbItem(3, 4));
        assertNull(Db.getGroupDbItem(4, 4));
        SparseArray<String> names = Db.getGroupDbItems(3, new HashSet<>(Arrays.asList(5, 6)));
        assertEquals(1, names.size());
        assertEquals("Anglais", names.get(5));
        assertEquals(0, Db.getGroupDbItems(3, new HashSet<>()).size());
    }
}
