/*
 * Checks which bills each warning filter selects. Bills are saved with dates measured from the
 * system clock, and the filter is found under pds_extfilter by its number. The QFilter that the
 * filter returns under qfilter is then run as a query on the entity's names. Every test starts
 * from an emptied DataStore, and each expected list follows the order in which the bills were
 * saved.
 */
package kd.scm.src.common.warn;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.ExtFilterFactory;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

/** The warning filters, as the warning run takes them from pds_extfilter and selects the bills. */
public class EarlyWarnFilterTest {

    private static final long MINUTE = 60L * 1000;

    private static final long HOUR = 60 * MINUTE;

    @Before
    public void reset() {
        DataStore.reset();
    }

    /** The names of the rows of the entity that the registered filter selects now. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> warned(String number, String entity) {
        // Only the first plugin registered for the number is used, and the same number is also
        // passed to it in the context's parameter map.
        List<IExtFilterPlugin> plugins = ExtFilterFactory.getInstance().getExtFilterInstance("pds_extfilter", number);
        ExtFilterContext context = new ExtFilterContext();
        context.getParamMap().put("number", number);
        Map<String, Object> qfilterMap = plugins.get(0).getQFilter(context);
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "name",
                ((QFilter) qfilterMap.get("qfilter")).toArray())) {
            names.add(row.getString("name"));
        }
        return names;
    }

    private static void bill(String entity, String field, Object date, String name, Object... more) {
        DynamicObject bill = row(entity, "name", name, field, date);
        // more holds field and value pairs, so an odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        save(bill);
    }

    private static Date fromNow(long millis) {
        // Dates follow the real clock, not a set one, so the windows below hold only while the
        // test runs well inside the minutes that separate the bills.
        return new Date(System.currentTimeMillis() + millis);
    }

    @Test
    public void stopBidWarningSelectsBillsAroundEachWarningTime() {
        // Only the bills near 24 and 48 hours are warned. 20 minutes past 24 hours and 30 minutes
        // before 48 hours fall inside the windows, while 40 minutes past 24 hours and 30 hours do
        // not. The bill with ispuragent 1 is left out even though it is due in exactly 24 hours.
        bill("src_project", "stopbiddate", fromNow(24 * HOUR + 20 * MINUTE), "in 24h");
        bill("src_project", "stopbiddate", fromNow(48 * HOUR - 30 * MINUTE), "in 48h");
        bill("src_project", "stopbiddate", fromNow(24 * HOUR + 40 * MINUTE), "after the window");
        bill("src_project", "stopbiddate", fromNow(30 * HOUR), "between");
        bill("src_project", "stopbiddate", fromNow(24 * HOUR), "agent", "ispuragent", "1");

        assertEquals(Arrays.asList("in 24h", "in 48h"), warned("SrcEarlyWarnBidStopTimeFilter", "src_project"));
    }

    @Test
    public void planOpenAndNegotiationWarningsUseTheirOwnDates() {
        // Opening in 48 hours is warned and 47 hours is not. Below, the negotiation filter picks
        // the bill audited 90 minutes ago, not the one audited 30 minutes ago.
        bill("src_project", "planopendate", fromNow(48 * HOUR), "opens in 48h");
        bill("src_project", "planopendate", fromNow(47 * HOUR), "opens in 47h");
        assertEquals(Collections.singletonList("opens in 48h"),
                warned("SrcEarlyWarnViePlanOpenDateFilter", "src_project"));

        bill("src_negotiatebill", "auditdate", fromNow(-90 * MINUTE), "audited 1.5h ago");
        bill("src_negotiatebill", "auditdate", fromNow(-30 * MINUTE), "audited 0.5h ago");
        assertEquals(Collections.singletonList("audited 1.5h ago"),
                warned("SrcEarlyWarnNegotiateFilter", "src_negotiatebill"));
    }

    @Test
    public void aptitudeWarningSelectsExpertsWhoseAptitudeEndsOnAWarningDay() {
        Calendar day = Calendar.getInstance();
        // Noon keeps every date far from a day boundary, so the moment the test runs cannot shift
        // any of them into another day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.add(Calendar.DAY_OF_MONTH, 15);
        expert("ends in 15 days", day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 1);
        expert("ends in 16 days", day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 14);
        expert("ends in 30 days", day.getTime());
        // one aptitude ends before the 15-day window and the other inside neither window
        day.add(Calendar.DAY_OF_MONTH, -20);
        Date tenDays = day.getTime();
        day.add(Calendar.DAY_OF_MONTH, 10);
        expert("ends in 10 and 20 days", tenDays, day.getTime());

        // Experts with an entry ending on day 15 or day 30 are warned; those ending on day 16, or
        // on days 10 and 20, are not.
        assertEquals(Arrays.asList("ends in 15 days", "ends in 30 days"),
                warned("SrcEarlyWarnExpertAptitudeFilter", "src_expert"));
    }

    private static void expert(String name, Date... datesTo) {
        DynamicObject expert = row("src_expert", "name", name);
        for (Date dateTo : datesTo) {
            // Each date goes into its own new entry_aptitude row, so one expert can carry several
            // end dates.
            expert.getDynamicObjectCollection("entry_aptitude").addNew().set("dateto", dateTo);
        }
        save(expert);
    }
}
