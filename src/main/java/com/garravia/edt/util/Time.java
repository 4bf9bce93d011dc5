/*
 * Translates the app's zero-based day and week numbers to and from java.util.Calendar, and formats
 * dates and durations in French. Days run from Monday = 0 to Sunday = 6 and weeks start at 0,
 * while Calendar counts Sunday = 1 and weeks from 1. Most methods therefore convert with (day + 1)
 * % 7 + 1 on the way in and DAY_OF_WEEK - 2 on the way out. Every method that uses the shared
 * calendar field first stores a new French-locale GregorianCalendar in it, then sets fields and
 * reads the resolved date. YearWeek pairs a week-numbering year with a zero-based week and steps
 * between weeks through the same field.
 */
package com.garravia.edt.util;

import com.garravia.edt.data.Week;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This tool class let to obtain some time stuff
 *
 */

public class Time {

    /**
     * Reassigned by each method that uses it, so no value carries over from one call to the next.
     */
    private static GregorianCalendar calendar;
    
    /**
     * Index 0 is Monday, matching the app's day numbering.
     */
    private static final String[] days = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};
    /**
     * Single letters, so Mardi and Mercredi both give "M".
     */
    private static final String[] simpleDays = {"L", "M", "M", "J", "V", "S", "D"};
    private static final String[] months = {"Janvier", "Février", "Mars", "Avril", "Mai",
         "Juin", "Juillet", "Août", "Septembre", "Octobre", "Novembre", "Décembre"};
    
    
    /**
     * Zero-based: 1 January gives 0.
     */
    public static int getCurrentDayId(){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar.get(Calendar.DAY_OF_YEAR) - 1;
    }
    
    /**
     * Minutes since midnight: 14:35 gives 14 * 60 + 35 = 875.
     */
    public static int getCurrentMinuts(){
        calendar = new GregorianCalendar(Locale.FRANCE);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
    
    /**
     * Day 0 (Monday) becomes 1 % 7 + 1 = 2 = Calendar.MONDAY, and day 6 (Sunday) becomes 7 % 7 + 1
     * = 1 = Calendar.SUNDAY. The date is resolved from week and weekday, so it can fall in the
     * year before or after yearId; a year suffix is added whenever the resolved year differs from
     * the current one.
     */
    public static String getDayName(int yearId, int weekId, int day){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.set(Calendar.YEAR, yearId);
        calendar.set(Calendar.DAY_OF_WEEK, (day + 1) % 7 + 1);
        calendar.set(Calendar.WEEK_OF_YEAR, weekId + 1);
        
        // Calendar.MONDAY (2) gives 0, and SUNDAY (1) gives -1, which is mapped to 6 below.
        int dow = calendar.get(Calendar.DAY_OF_WEEK)-2;
        
        if(dow == -1) dow = 6;
        
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        
        String str = days[dow] + " " + dayOfMonth + " " + months[month];
        if(year != getCurrentYear())
            str += " " + year;
        return str;
    }
    
    /**
     * daysOfYear is zero-based, hence the +1. Here the suffix test uses the argument year, not a
     * resolved one.
     */
    public static String getDayName(int year, int daysOfYear){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, daysOfYear+1);
        
        int dow = calendar.get(Calendar.DAY_OF_WEEK)-2;
        
        if(dow == -1) dow = 6;
        
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        
        String str = days[dow] + " " + dayOfMonth + " " + months[month];
        if(year != getCurrentYear())
            str += " " + year;
        return str;
    }
    
    /**
     * Same resolution as getDayName, but returns only the day of the month and the month name,
     * with no weekday and no year.
     */
    public static String getDaySimpleName(int yearId, int weekID, int day){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.set(Calendar.YEAR, yearId);
        calendar.set(Calendar.DAY_OF_WEEK, (day + 1) % 7 + 1);
        calendar.set(Calendar.WEEK_OF_YEAR, weekID + 1);
        
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        return dayOfMonth + " " + months[month];
    }
    
    /**
     * Returns Calendar.MONTH, which is zero-based, so it can index months or be passed to
     * getMonth.
     */
    public static int getDayMonth(int yearId, int weekId, int day){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.set(Calendar.YEAR, yearId);
        calendar.set(Calendar.DAY_OF_WEEK, (day + 1) % 7 + 1);
        calendar.set(Calendar.WEEK_OF_YEAR, weekId + 1);
        return calendar.get(Calendar.MONTH);
    }
    
    public static int getDayOfMonth(int yearId, int weekId, int day){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.set(Calendar.YEAR, yearId);
        calendar.set(Calendar.DAY_OF_WEEK, (day + 1) % 7 + 1);
        calendar.set(Calendar.WEEK_OF_YEAR, weekId + 1);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    public static int getCurrentDayOfWeek(){
        calendar = new GregorianCalendar(Locale.FRANCE);
        int dow = calendar.get(Calendar.DAY_OF_WEEK)-2;
        
        if(dow == -1) dow = 6;
        
        return dow;
    }
    
    /**
     * Returns the calendar year the resolved day lies in. When 1 January is a Wednesday, day 0 of
     * week 0 is 30 December of the year before, so that earlier year is returned.
     */
    public static int getDayYear(int yearID, int weekID, int dayID){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.set(Calendar.YEAR, yearID);
        calendar.set(Calendar.DAY_OF_WEEK, (dayID + 1) % 7 + 1);
        calendar.set(Calendar.WEEK_OF_YEAR, weekID + 1);
        return calendar.get(Calendar.YEAR);
    }
    
    /**
     * Zero-based day of the year in which the date lies. Pair it with getDayYear, because that
     * year can differ from yearID.
     */
    public static int dayOfWeekToDayOfYear(int yearID, int weekID, int dayID){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.set(Calendar.YEAR, yearID);
        calendar.set(Calendar.DAY_OF_WEEK, (dayID + 1) % 7 + 1);
        calendar.set(Calendar.WEEK_OF_YEAR, weekID + 1);
        return calendar.get(Calendar.DAY_OF_YEAR) - 1;
    }
    
    /**
     * Can return 0 in late December while getCurrentYear still gives the old year;
     * getCurrentYearWeek reads the week year for that reason.
     */
    public static int getCurrentWeekId(){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar.get(Calendar.WEEK_OF_YEAR) - 1;
    }
    
    /**
     * Valid indexes are 0 to 11 here and 0 to 6 in the two day lookups below; other values throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String getMonth(int monthId){
        return months[monthId];
    }
    
    public static String getSimpleDay(int index){
        return simpleDays[index];
    }
    
    public static String getDay(int index){
        return days[index];
    }
    
    public static int getCurrentYear(){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar.get(Calendar.YEAR);
    }
    
    /**
     * time is in seconds, as stored by Log.Message, so it is scaled to milliseconds. The result
     * uses the device's default time zone.
     */
    public static String formatTimeHHMMSS(long time){
        return new SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(time*1000l);
    }
    
    public static YearWeek getCurrentYearWeek() {
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // The year that numbers the week: late December can lie in week 0 of the next year
        return new YearWeek(calendar.getWeekYear(), calendar.get(Calendar.WEEK_OF_YEAR) - 1);
    }
    
    /**
     * 545 gives "9h05" and 540 gives "9h": minutes are padded to two digits and left out when
     * zero.
     */
    public static String formatTime(int timeInMinuts){
        int hour = timeInMinuts/60;
        int min = timeInMinuts%60;
        
        String time = ""+hour+"h";
        
        if(min != 0){
            if(min < 10)
                time += "0";
            time += min;
        }
        
        return time;
    }
    
    /**
     * 65 gives "1h05", 120 gives "2h" and 45 gives "45min"; 0 gives "0min".
     */
    public static String formatDuration(int delta){
        
        int h = (delta/60);
        int m = (delta%60);
        
        if(h > 0){
            if(m > 0){
                if(m < 10)
                    return h+"h0"+m;
                else
                    return h+"h"+m;
            } else {
                return h+"h";
            }
        } else {
            return m+"min";
        }
        
    }
    
    /**
     * Whole seconds since the epoch, the unit Log.Message stores.
     */
    public static long get(){
        return System.currentTimeMillis()/1000;
    }
    
    /**
     * dayID is zero-based. In a 365-day year, dayID 364 plus one day rolls into January, the year
     * changes, and the result is true.
     */
    public static boolean isLastDayOfYear(int year, int dayID){
        calendar = new GregorianCalendar(Locale.FRANCE);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, dayID + 1);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.get(Calendar.YEAR) != year;
    }
    
    /**
     * Same year: plain difference, so any day2 before day1 also counts. Different years: day1 is
     * moved forward 7 days; if it stays in year1 the answer is false, otherwise the day reached in
     * the new year is compared with day2.
     */
    public static boolean inLessThanSevenDays(int year1, int day1, int year2, int day2){
        if(year1 == year2){
            return day2-day1 < 7;
        } else {
            calendar = new GregorianCalendar(Locale.FRANCE);
            calendar.set(Calendar.YEAR, year1);
            calendar.set(Calendar.DAY_OF_YEAR, day1);
            calendar.add(Calendar.DAY_OF_YEAR, 7);
            int year = calendar.get(Calendar.YEAR);
            if(year == year1)
                return false;
            else 
                return calendar.get(Calendar.DAY_OF_YEAR) > day2;
            
        }
    }
    
    /**
     * week is zero-based and year is the year that numbers the week, as produced by
     * getCurrentYearWeek.
     */
    public static class YearWeek {
        
        private int year;
        private int week;
        
        public YearWeek(int year, int week){
            super();
            setYear(year);
            setWeek(week);
        }
        
        public YearWeek(Week w){
            setYear(w.getYear());
            setWeek(w.getNum());
        }

        public int getWeek() {
            return week;
        }

        public void setWeek(int week) {
            this.week = week;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        /**
         * This is an overload taking a YearWeek, not an override of Object.equals(Object), so
         * collections that call equals(Object) compare by identity.
         */
        public boolean equals(YearWeek yw) {
            return year == yw.getYear() && week == yw.getWeek();
        }
        
        /**
         * Compares year first, then week, so week 0 of a year is newer than any week of the year
         * before.
         */
        public boolean isNewer(YearWeek yw){
            return year > yw.getYear() || ( year == yw.getYear() && week > yw.getWeek() );
        }
        
        public boolean isOlder(YearWeek yw){
            return yw.isNewer(this);
        }
        
        /**
         * Moves from this week's Thursday to the next Thursday, then reads that day's year and
         * zero-based week. From the last week of a year this yields week 0 of the next year.
         */
        public YearWeek getNext(){
            calendar = new GregorianCalendar(Locale.FRANCE);
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.WEEK_OF_YEAR, week+1);
            // A week's Thursday always lies in the year that numbers the week
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            return new YearWeek(calendar.get(Calendar.YEAR), calendar.get(Calendar.WEEK_OF_YEAR)-1);
        }

        /**
         * Same Thursday anchoring, one week back, so week 0 steps to the last week of the previous
         * year.
         */
        public YearWeek getPrevious() {
            calendar = new GregorianCalendar(Locale.FRANCE);
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.WEEK_OF_YEAR, week+1);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            return new YearWeek(calendar.get(Calendar.YEAR), calendar.get(Calendar.WEEK_OF_YEAR)-1);
        }
        
    }
    
}
