/*
 * Stand-in for the host platform: a date field of the common filter bar; its value is a period code: 13 today,
 * 10 this week, 63 this month, 73 next week, 24 the last three months.
 */
package kd.bos.filter;

import java.util.Calendar;
import java.util.Date;

public class CommonDateFilterColumn extends CommonFilterColumn {

    private String key;
    private boolean custom;

    public void setKey(String key) {
        this.key = key;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    /** The first day of the period of a code and the day after its last, from today; null for another code (host use). */
    public static Date[] getPeriod(String code) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        int monday = (from.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        switch (code) {
            case "13":
                to.add(Calendar.DATE, 1);
                break;
            case "10":
                from.add(Calendar.DATE, -monday);
                to.add(Calendar.DATE, 7 - monday);
                break;
            case "73":
                from.add(Calendar.DATE, 7 - monday);
                to.add(Calendar.DATE, 14 - monday);
                break;
            case "63":
                from.set(Calendar.DAY_OF_MONTH, 1);
                to.set(Calendar.DAY_OF_MONTH, 1);
                to.add(Calendar.MONTH, 1);
                break;
            case "24":
                from.add(Calendar.MONTH, -3);
                to.add(Calendar.DATE, 1);
                break;
            default:
                return null;
        }
        return new Date[] {from.getTime(), to.getTime()};
    }
}
