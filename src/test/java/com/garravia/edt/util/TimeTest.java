/*
 * Checks util.Time against java.time: week ids are ISO weeks minus one, day-of-week ids start at 0
 * on Monday, and day-of-year ids start at 0 on 1 January. It covers year ends after both 53-week
 * and 52-week years, plus the French day names and the hour and duration texts.
 */
package com.garravia.edt.util;

import org.junit.Test;

import java.time.LocalDate;
import java.time.temporal.IsoFields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** util.Time's week numbering and names, which the server and the pages share. */
public class TimeTest {

    private static void assertWeek(int year, int week, Time.YearWeek yw) {
        assertEquals(year + "/" + week, yw.getYear() + "/" + yw.getWeek());
    }

    @Test
    public void weeksAreIsoWeeksCountedFromZero() {
        LocalDate today = LocalDate.now();
        assertEquals(today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) - 1, Time.getCurrentWeekId());
        assertEquals(today.getDayOfWeek().getValue() - 1, Time.getCurrentDayOfWeek());
        assertEquals(today.getDayOfYear() - 1, Time.getCurrentDayId());

        // 2020 has 53 weeks; the last one ends in 2021, whose week 0 starts on Monday 4 January
        assertWeek(2021, 0, new Time.YearWeek(2020, 52).getNext());
        assertWeek(2020, 52, new Time.YearWeek(2021, 0).getPrevious());
        // 2025's week 0 starts on Monday 30 December 2024
        assertWeek(2025, 0, new Time.YearWeek(2024, 51).getNext());
        assertWeek(2024, 51, new Time.YearWeek(2025, 0).getPrevious());
        assertTrue(new Time.YearWeek(2020, 52).isOlder(new Time.YearWeek(2021, 0)));
        // 4 January 2021 is day id 3, counting 1 January as 0.
        assertEquals(3, Time.dayOfWeekToDayOfYear(2021, 0, 0));
    }

    @Test
    public void dayNamesAndDurations() {
        assertEquals("Lundi 4 Janvier 2021", Time.getDayName(2021, 0, 0));
        assertEquals("Vendredi 1 Janvier 2021", Time.getDayName(2020, 52, 4));
        // With two arguments, the second is a day id: 9 is 10 January.
        assertEquals("Dimanche 10 Janvier 2021", Time.getDayName(2021, 9));
        assertEquals("10 Janvier", Time.getDaySimpleName(2021, 0, 6));

        // Day ids count from 0: 364 is 31 December in 2021, 365 in 2020
        assertTrue(Time.isLastDayOfYear(2021, 364));
        assertFalse(Time.isLastDayOfYear(2020, 364));
        // Day 360 of 2021 is 27 December; 2 January 2022 is six days later, and 3 January is
        // seven.
        assertTrue(Time.inLessThanSevenDays(2021, 360, 2022, 1));
        assertFalse(Time.inLessThanSevenDays(2021, 360, 2022, 2));

        // 485 minutes is 8 h 5 min; whole hours drop the minutes, and durations under an hour use
        // min.
        assertEquals("8h05", Time.formatTime(485));
        assertEquals("14h", Time.formatTime(840));
        assertEquals("2h05", Time.formatDuration(125));
        assertEquals("45min", Time.formatDuration(45));
    }
}
