/*
 * Three server-free checks. Settings are written and then reread through loadSettings. File sizes
 * and search names are formatted. The tester-only log is capped at a thousand messages. Every
 * value is read back through the same static accessors the pages use.
 */
package com.garravia.edt;


import com.garravia.edt.page.DebugPage;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The rules the settings, about and debug pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void settingsAndFavouritesSurviveAReload() {
        // Defaults before anything is set: split screen on and the light theme.
        assertTrue(Settings.getSplitScreen());
        assertEquals(R.style.Theme_EDTStyle_Light, Settings.getTheme());
        Settings.setSelectedSchool(3);
        Settings.setSelectedComp(20);
        Settings.setSelectedGroup(7, "M1 Chimie");
        Settings.setTester(true);
        Settings.setTesterName("Ana");
        Settings.setAutoScroll(true);
        Settings.addFavorite(30, "L3 Physique");
        Settings.addFavorite(4, "L1 Biologie");
        // Adding favourite 30 a second time under another name must keep the first name, as
        // checked below.
        Settings.addFavorite(30, "Autre nom");
        Settings.setWidget(9, 30, "L3 Physique", 60);
        // Rereads the stored settings, so every value checked below must have been saved, not only
        // held in memory.
        Settings.loadSettings();
        assertEquals(Arrays.asList(3, 20, 7), Arrays.asList(Settings.getSelectedSchool(), Settings.getSelectedComp(), Settings.getSelectedGroup()));
        assertEquals("M1 Chimie", Settings.getSelectedGroupName());
        assertTrue(Settings.getTester() && Settings.isAutoScroll());
        assertEquals("Ana", Settings.getTesterName());
        // Favourites come back ordered by group id, 4 before 30, not in the order they were added.
        assertEquals(Arrays.asList(4, 30), Arrays.asList(Settings.getFavorites().keySet().toArray()));
        assertEquals("L3 Physique", Settings.getFavorites().get(30).getName());
        assertEquals(60, Settings.getWidgetFrequency(9));

        // Removing one favourite and all widgets leaves the rest alone: favourite 30 and school 3
        // survive, and widget 9 then reads -1 as its group.
        Settings.removeFavorite(4);
        Settings.removeAllWidgets();
        Settings.loadSettings();
        assertFalse(Settings.isFavorite(4));
        assertTrue(Settings.isFavorite(30));
        assertEquals(-1, Settings.getWidgetGroupID(9));
        assertEquals(3, Settings.getSelectedSchool());
        Settings.deleteFavorites();
        Settings.loadSettings();
        assertTrue(Settings.getFavorites().isEmpty());
    }

    @Test
    public void fileSizesAndSearchNamesReadAsTheDialogsShowThem() {
        // Sizes step by 1024 with at most one decimal: 1536 reads 1.5 kB, 2 << 20 reads 2 MB.
        // Bytes get a thousands separator, and zero is a bare 0 with no unit.
        assertEquals("0", Util.readableFileSize(0));
        assertEquals("1,023 B", Util.readableFileSize(1023));
        assertEquals("1 kB", Util.readableFileSize(1024));
        assertEquals("1.5 kB", Util.readableFileSize(1536));
        assertEquals("2 MB", Util.readableFileSize(2L << 20));
        assertEquals("3 GB", Util.readableFileSize(3L << 30));
        // Search names are lower-cased and lose their accents; spaces and apostrophes stay.
        assertEquals("ecole superieure d'ingenieurs a nantes", Util.createSearchName("École Supérieure d'Ingénieurs À Nantes"));
        assertEquals("licence francais ile", Util.createSearchName("LICENCE FRANÇAIS ÎLE"));
    }

    @Test
    public void logKeepsTheLastThousandMessagesOfTestersOnly() {
        new DebugPage(Robolectric.buildActivity(MainActivity.class).get());
        List<Log.Message> messages = Log.getMessages();
        // The list Log returns is changed in place here, so clearing it and filling it directly
        // reaches the cap without a thousand real logs.
        messages.clear();
        // Logged while tester mode is still off, so it must never appear in the list.
        Log.log("Essai", "hors mode testeur");
        Settings.setTester(true);
        // Fills the list to exactly 1000 entries. The next log then pushes out the oldest one,
        // message 0, leaving message 1 first.
        for (int i = 0; i < 1000; i++)
            messages.add(new Log.Message(0, "Essai", Log.INFO, "message " + i));
        Log.log("Essai", "dernier");
        // Waits until "dernier" is the last entry before counting.
        App.waitFor(() -> messages.get(messages.size() - 1).getMessage().equals("dernier"));
        assertEquals(1000, messages.size());
        assertEquals("message 1", messages.get(0).getMessage());
        for (Log.Message m : messages)
            assertNotEquals("hors mode testeur", m.getMessage());
    }
}
