/*
 * Turns a post timestamp into a short relative label such as "~ 5 mins ago" or "Yesterday @ 2:05
 * PM". at parses one of two fixed date layouts into a Calendar, shifts it by Login.offset seconds
 * and subtracts it from the current clock. It then tests the elapsed seconds from days down to
 * seconds, and the first unit present picks the wording. getDate gives the absolute form for older
 * posts, reusing the month table that at builds.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Since {
    
    public static String at(String dt) {
        
        // Login.offset is a signed count of seconds; an empty value falls back to +3600, one hour.
        String diff = Login.offset;
        if (diff.length() < 1) {
            diff = "+3600";
        }
        
        String sign = "+";
        // An unsigned value such as "7200" becomes "+7200", so that substring(1) below drops the
        // added sign and not a digit. For example, "-18000" gives sign "-" and offset 18000000 ms.
        if (diff.indexOf("+") == -1 && diff.indexOf("-") == -1) {
            diff = "+"+diff;
        } else {
            sign = diff.substring(0, 1);
        }
        
        int offset = Integer.parseInt(diff.substring(1))*1000;
        
        // months maps three-letter names to Calendar month numbers 0 to 11. diffs collects, per
        // unit name, the elapsed time measured in that unit.
        Hashtable months = new Hashtable();
        Hashtable diffs = new Hashtable();
        
        months.put("Jan", new Integer(0));
        months.put("Feb", new Integer(1));
        months.put("Mar", new Integer(2));
        months.put("Apr", new Integer(3));
        months.put("May", new Integer(4));
        months.put("Jun", new Integer(5));
        months.put("Jul", new Integer(6));
        months.put("Aug", new Integer(7));
        months.put("Sep", new Integer(8));
        months.put("Oct", new Integer(9));
        months.put("Nov", new Integer(10));
        months.put("Dec", new Integer(11));
        
        // The Calendar starts at the current instant. Only the date and time-of-day fields are
        // overwritten, so its milliseconds stay those of now.
        Calendar cal = Calendar.getInstance();
        long utc = System.currentTimeMillis();
        
        // A space at index 4 means the layout "Tue, 15 Nov 2011 14:05:30 +0000", with day at 5-7,
        // month at 8-11, year at 12-16 and hh:mm:ss from 17. The zone field is never read.
        if (dt.indexOf(' ') == 4) {
            cal.set(Calendar.MONTH, ((Integer)months.get(dt.substring(8, 11))).intValue());
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dt.substring(5, 7)));
            cal.set(Calendar.YEAR, Integer.parseInt(dt.substring(12, 16)));

            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dt.substring(17, 19)));
            cal.set(Calendar.MINUTE, Integer.parseInt(dt.substring(20, 22)));
            cal.set(Calendar.SECOND, Integer.parseInt(dt.substring(23, 25)));
        } else {
            // Otherwise the layout is "Tue Nov 15 14:05:30 +0000 2011". Dropping the weekday
            // leaves "Nov 15 14:05:30 +0000 2011", so the year sits at 22-26, past the skipped
            // zone.
            dt = dt.substring(4);
            cal.set(Calendar.MONTH, ((Integer)months.get(dt.substring(0, 3))).intValue());
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dt.substring(4, 6)));
            cal.set(Calendar.YEAR, Integer.parseInt(dt.substring(22, 26)));
            
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dt.substring(7, 9)));
            cal.set(Calendar.MINUTE, Integer.parseInt(dt.substring(10, 12)));
            cal.set(Calendar.SECOND, Integer.parseInt(dt.substring(13, 15)));
        }
        
        Date posted = cal.getTime();
        long otherUtc = posted.getTime();
        
        // The parsed instant is moved by the offset: with "+3600", 14:05:30 becomes 15:05:30.
        if (sign.equals("-")) {
            otherUtc -= offset;
        } else {
            otherUtc += offset;
        }
        posted.setTime(otherUtc);
        // The hour and minute shown below are the shifted time's too.
        cal.setTime(posted);
        
        long diffBtwn = (utc - otherUtc)/1000;
        
        String[][] diffVals = {
            {"year", "31536000"},
            {"month", "2592000"}, // Month = 30 days
            {"week", "604800"},
            {"day", "86400"},
            {"hour", "3600"},
            {"min", "60"},
            {"sec", "1"}
        };
        
        long newDiff;
        // Each unit divides the whole difference, not a remainder, and is stored only when it
        // gives at least 1. So 7260 seconds stores hour 2, min 121 and sec 7260, but no day.
        for (int i=0; i<diffVals.length; i++) {
            String key = diffVals[i][0];
            int val = Integer.parseInt(diffVals[i][1]);
            newDiff = (int)Math.floor(diffBtwn/val);
            
            if (newDiff > 0) {
                diffs.put(key, new Integer((int) newDiff));
            }
        }
        
        String since = null;
        
        String ampm = "PM";
        if (cal.get(cal.AM_PM) == cal.AM) {
            ampm = "AM";
        }
        
        String mins = ""+cal.get(cal.MINUTE);
        if (mins.length() <= 1) {
            mins = "0"+mins;
        }
        
        int days = 0;
        Integer dayInt;
        if ((dayInt = (Integer)diffs.get("day")) != null) {
            days = dayInt.intValue();
        }
        
        // Days are elapsed 86400-second blocks, so "Yesterday" means 24 to 47 hours ago, not the
        // previous calendar date. Two or more days use the full date.
        if (dayInt != null && days > 0) {
            if (days == 1) {
                since = "Yesterday @ "+cal.get(cal.HOUR)+":"+mins+" "+ampm;
            } else {
                since = getDate(months, posted);
            }
        }
        
        int hrs = 0;
        Integer hrInt;
        if ((hrInt = (Integer)diffs.get("hour")) != null) {
            hrs = hrInt.intValue();
        }
        
        // Each later test needs since to still be null, so the largest unit present wins. For
        // example, 7260 seconds gives "~ 2 hrs ago".
        if (since == null && hrInt != null && hrs > 0) {
            if (hrs > 1) {
                since = "~ " + hrs + " hrs ago";
            } else {
                since = "~ an hr ago";
            }
        }
        
        int min = 0;
        Integer minInt;
        if ((minInt = (Integer)diffs.get("min")) != null) {
            min = minInt.intValue();
        }
        
        if (since == null && minInt != null) {
            if (min==1) {
                since = "~ 1 min ago";
            } else {
                since = "~ " + min + " mins ago";
            }
        }
        
        int secs = 0;
        Integer secInt;
        if ((secInt = (Integer)diffs.get("sec")) != null) {
            secs = secInt.intValue();
        }
        
        if (since == null && secInt != null) {
            if (secs == 1) {
                since = "1 sec ago";
            } else {
                since = "~ " + secs + " secs ago";
            }
        }
        
        // Reached when no unit is present, meaning the difference is zero or negative, such as a
        // post dated after the device clock.
        if (since == null) {
            since = getDate(months, posted);
        }
        
        return since;
        
    }
    
    /**
     * Builds the absolute form, for example "Nov 15, 2011 2:05 PM". The name comes from a reverse
     * lookup in months, so it relies on the table built in at.
     */
    public static String getDate(Hashtable months, Date date) {
        String result = "";
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        Enumeration e;
        Integer mon = new Integer(cal.get(Calendar.MONTH));
        String month = "";
        // Hashtable keys come in no set order. The loop stops on the key whose number matches,
        // leaving month holding that name.
        for (e = months.keys(); e.hasMoreElements();) {
            month = (String)e.nextElement();
            Integer val = (Integer)months.get(month);
            if (val.equals(mon)) {
                break;
            }
        }
        
        String mins = ""+cal.get(cal.MINUTE);
        if (mins.length() <= 1) {
            mins = "0"+mins;
        }
        
        String ampm = "PM";
        if (cal.get(cal.AM_PM) == cal.AM) {
            ampm = "AM";
        }
        
        result = month+" "+cal.get(cal.DAY_OF_MONTH)+", "+cal.get(cal.YEAR)+" "+cal.get(cal.HOUR)+":"+mins+" "+ampm;
        return result;
    }
}
