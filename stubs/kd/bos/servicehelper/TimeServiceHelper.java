// Stand-in for the host platform's time service: the server time is this machine's clock, or the
// time that a test set (setNow; null gives the clock back).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    private static volatile Date fixedNow;

    public static Date now() {
        Date now = fixedNow;
        return now == null ? new Date() : new Date(now.getTime());
    }

    public static void setNow(Date now) {
        fixedNow = now == null ? null : new Date(now.getTime());
    }
}
