// Stand-in for the shared sourcing module's date arithmetic and work calendar. An org's calendar
// is its bd_workcalendar rows (org, date "yyyy-MM-dd", isworkday); a day without a row is a work
// day from Monday to Friday.
package kd.scm.pds.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class SrcDateUtils {

    public static Date getDateByOffsetDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addDateByHours(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addDateBySeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static boolean isWorkDay(long orgId, Date date) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("date", "=", new SimpleDateFormat("yyyy-MM-dd").format(date));
        DynamicObject day = QueryServiceHelper.queryOne("bd_workcalendar", "isworkday", filter.toArray());
        if (day != null) {
            return day.getBoolean("isworkday");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        return weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY;
    }

    /** The server time as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeServiceHelper.now());
    }

    /** The latest date a bill holds: 9999-12-31. */
    public static Date getMaxDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(9999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /** A span of milliseconds as "hh:mm:ss", e.g. 5400000 gives "01:30:00". */
    public static String convertTimes2String(long millis) {
        long seconds = Math.max(millis, 0L) / 1000L;
        return String.format("%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }
}
