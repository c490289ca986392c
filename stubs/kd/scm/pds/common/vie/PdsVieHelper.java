// Stand-in for the shared sourcing module's vie helper. A project's negotiation turns are its
// src_negotiatebill rows (turns); its vie turns within a turn are read from the operation log
// pds_bizoperatelog (project, turns, vieturns). The vie bill is the project's src_vie_rule row (the
// project's id): bidstatus, opendate, bidtime and addtime in minutes, after a pause bidrestoftime
// (ms) and, once restarted, pausestarttime; its turns in entryentityturns. The quotes are the
// src_vie_detailf7 rows (project, turns, vieturns, package, purlist, supplier, quotedate, the
// amounts) and rank by the local amount, with tax unless the tax type is "2", lowest first
// (highest for vietype "B"). The hall's live data sits in the keyed cache (getInstance), in memory
// and shared with the countdown threads: the ranks under "projectId|purlistId", and the keys
// "projectId|initredis" ("0": loaded), "projectId|commit" ("1": a supplier committed a quote),
// "projectId|endtime" (the end in ms, after time was added),
// "projectId|supplierId|online" ("1": in the hall) and "projectId|supplierId|viemessage".
package kd.scm.pds.common.vie;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.SrcVieStatusEnums;

public class PdsVieHelper {

    private static final long MINUTE = 60_000L;

    private static final PdsVieHelper INSTANCE = new PdsVieHelper();

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    /** The keyed cache of the halls. */
    public static PdsVieHelper getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return cache.get(key);
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    /** Empties the cache, as a test starts from none. */
    public void clear() {
        cache.clear();
    }

    /** The project's negotiation bill of the highest turn, or null before the first negotiation. */
    public static DynamicObject getLastNegTurnsObj(long projectId) {
        DynamicObject last = null;
        for (DynamicObject row : QueryServiceHelper.query("src_negotiatebill", "id,turns",
                new QFilter("project", "=", projectId).toArray())) {
            if (last == null || turn(row.getString("turns")) >= turn(last.getString("turns"))) {
                last = row;
            }
        }
        return last;
    }

    /** The turn of the negotiation bill; the first quote's turn "00" when there is none. */
    public static String getLastNegTurns(DynamicObject negProcObj) {
        return negProcObj == null ? "00" : negProcObj.getString("turns");
    }

    /**
     * The highest vie turn logged in the project's turn (its current turn when none is given); ""
     * when none was logged.
     */
    public static String getLastVieTurns(long projectId, String turns) {
        if (turns == null) {
            turns = getLastNegTurns(getLastNegTurnsObj(projectId));
        }
        String last = "";
        QFilter filter = new QFilter("project", "=", projectId).and("turns", "=", turns);
        for (DynamicObject row : QueryServiceHelper.query("pds_bizoperatelog", "vieturns", filter.toArray())) {
            String vieTurns = row.getString("vieturns");
            if (!vieTurns.isEmpty() && (last.isEmpty() || turn(vieTurns) > turn(last))) {
                last = vieTurns;
            }
        }
        return last;
    }

    private static int turn(String turns) {
        return turns.isEmpty() ? 0 : Integer.parseInt(turns.trim());
    }

    /** The last row of the bill's turns (of the given turn, when one is given); null when none. */
    public static DynamicObject getLastVieTurnsObj(DynamicObject billObj, String turns) {
        DynamicObject last = null;
        for (DynamicObject row : billObj.getDynamicObjectCollection("entryentityturns")) {
            if (turns == null || turns.equals(row.getString("turns"))) {
                last = row;
            }
        }
        return last;
    }

    /** The project's vie bill, or null when it has none. */
    public static DynamicObject getVieBillObj(long projectId) {
        if (!QueryServiceHelper.exists("src_vie_rule", projectId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(projectId, "src_vie_rule");
    }

    private static DynamicObject vieBillObj(PdsVieContext context) {
        return context.getVieBillObj() != null ? context.getVieBillObj() : getVieBillObj(context.getProjectId());
    }

    /**
     * The time left in ms, below zero once it has run out: while paused the time kept at the pause,
     * else the end time less the server time.
     */
    public static long getRestOfTime(PdsVieContext context) {
        DynamicObject billObj = vieBillObj(context);
        if (SrcVieStatusEnums.PAUSED.getValue().equals(billObj.getString("bidstatus"))) {
            return billObj.getLong("bidrestoftime");
        }
        return endTime(billObj) - TimeServiceHelper.now().getTime();
    }

    /** The end: from a restart, the time kept at the pause; else from the open, the bid time; plus the added time. */
    private static long endTime(DynamicObject billObj) {
        long addTime = billObj.getLong("addtime") * MINUTE;
        if (billObj.getDate("pausestarttime") != null) {
            return billObj.getDate("pausestarttime").getTime() + billObj.getLong("bidrestoftime") + addTime;
        }
        return billObj.getDate("opendate").getTime() + billObj.getLong("bidtime") * MINUTE + addTime;
    }

    public static Date getVieBeginTime(PdsVieContext context) {
        return vieBillObj(context).getDate("opendate");
    }

    /** The end time; while paused, the server time plus the time kept. */
    public static Date getVieEndTime(PdsVieContext context) {
        return new Date(TimeServiceHelper.now().getTime() + getRestOfTime(context));
    }

    /** The bid time with the added time, in ms. */
    public static long getVieTimes(PdsVieContext context) {
        DynamicObject billObj = vieBillObj(context);
        return (billObj.getLong("bidtime") + billObj.getLong("addtime")) * MINUTE;
    }

    /** Shows the time left on the page's countdown, which runs while bidding. */
    public static void setRestOfTime(PdsVieContext context) {
        CountDown countDown = context.getView().getControl("countdown");
        countDown.setDuration((int) (Math.max(getRestOfTime(context), 0L) / 1000L));
        if (SrcVieStatusEnums.BIDDING.getValue().equals(vieBillObj(context).getString("bidstatus"))) {
            countDown.start();
        } else {
            countDown.pause();
        }
    }

    /** Sets the page's refresh countdown to the seconds and starts it. */
    public static void setAutoRefreshTimes(IFormView view, int refreshTimes) {
        CountDown countDown = view.getControl("autorefresh_cd");
        countDown.setDuration(refreshTimes);
        countDown.start();
    }

    /** After time was added: the halls find the new end time (ms) under "projectId|endtime". */
    public static void refreshAfterAddTime(PdsVieContext context) {
        context.setVieBillObj(getVieBillObj(context.getProjectId()));
        INSTANCE.put(context.getProjectId() + "|endtime", getVieEndTime(context).getTime());
    }

    public static String getTaxType(DynamicObject vieBillObj) {
        return vieBillObj.getString("taxtype");
    }

    public static String getDecisionType(DynamicObject vieBillObj) {
        return vieBillObj.getString("decisiontype");
    }

    public static String getSumType(DynamicObject vieBillObj) {
        return vieBillObj.getString("sumtype");
    }

    /** The titles of the pattern: viepattern, and the columns viefrom and vieto. */
    public static Map<String, String> getViePatternTitle(String viePattern, String taxType) {
        String price = "2".equals(taxType) ? "单价" : "含税单价";
        String amount = "2".equals(taxType) ? "金额" : "价税合计";
        String value = "1".equals(viePattern) ? price : amount;
        Map<String, String> titles = new HashMap<>(4);
        titles.put("viepattern", "1".equals(viePattern) ? "按单价竞价" : "按总价竞价");
        titles.put("viefrom", "起始" + value);
        titles.put("vieto", "目标" + value);
        return titles;
    }

    /** The suppliers that have a quote bill in the project's turn. */
    public static Set<Long> getAllVieSupplierIdSet(long projectId, String turns) {
        QFilter filter = new QFilter("project", "=", projectId).and("turns", "=", turns);
        Set<Long> supplierIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("tnd_quotebill", "supplier.id", filter.toArray())) {
            supplierIds.add(row.getLong("supplier.id"));
        }
        return supplierIds;
    }

    /** Leaves each supplier's hall the log of the step to show. */
    public static void setAllSupplierVieMessage(PdsVieContext context, Set<Long> supplierIds, long billId) {
        for (Long supplierId : supplierIds) {
            INSTANCE.put(context.getProjectId() + "|" + supplierId + "|viemessage", billId);
        }
    }

    /** Whether the ranks may be loaded into the cache: not once it was set to "0". */
    public static boolean isInitializeRedisCache(PdsVieContext context) {
        return !"0".equals(INSTANCE.get(context.getProjectId() + "|initredis"));
    }

    public static void allowInitializeRedisCache(PdsVieContext context, String value) {
        INSTANCE.put(context.getProjectId() + "|initredis", value);
    }

    /** Whether a supplier committed a quote that the hall has not taken yet. */
    public static boolean isSupplierCommitData(PdsVieContext context) {
        return "1".equals(INSTANCE.get(context.getProjectId() + "|commit"));
    }

    public static void setSupplierCommitData(PdsVieContext context, String value) {
        INSTANCE.put(context.getProjectId() + "|commit", value);
    }

    /** The context's supplier's hall status: "1" when it is in the hall, else "0". */
    public static String[] getSupplierOnlineStatus(PdsVieContext context) {
        Object online = INSTANCE.get(context.getProjectId() + "|" + context.getSupplierId() + "|online");
        return new String[] {"1".equals(online) ? "1" : "0"};
    }

    private static QFilter quoteFilter(PdsVieContext context) {
        return new QFilter("project", "=", context.getProjectId()).and("turns", "=", context.getTurns())
                .and("vieturns", "=", context.getVieturns());
    }

    /** The number of quotes of each "purlistId|supplierId" in the turn. */
    public static Map<String, Integer> getHasBidCountMapByPurlist(PdsVieContext context) {
        Map<String, Integer> counts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("src_vie_detailf7", "purlist,supplier",
                quoteFilter(context).toArray())) {
            counts.merge(row.getString("purlist") + "|" + row.getString("supplier"), 1, Integer::sum);
        }
        return counts;
    }

    /** Loads the quotes of the turn into the context, the latest first. */
    public static void getQuoteDataFromDB(PdsVieContext context) {
        List<DynamicObject> quotes = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load("src_vie_detailf7", "id", quoteFilter(context).toArray())));
        quotes.sort(Comparator.comparing((DynamicObject quote) -> quote.getDate("quotedate")).reversed());
        context.setQuoteData(quotes);
    }

    /**
     * Ranks each supplier's latest quote of a purchase-list item (rank; an earlier quote wins a tie)
     * and the sums of those quotes by package (pkgamount, pkgtaxamount, pkgrank) and over the
     * project (proamount, protaxamount, prorank), into the context's quoteRank by
     * "purlistId|supplierId", with the quote as supplierquote.
     */
    public static void calcSumAmountAndRank(PdsVieContext context) {
        DynamicObject billObj = vieBillObj(context);
        String amountKey = "2".equals(getTaxType(billObj)) ? "locamount" : "loctaxamount";
        boolean highestFirst = "B".equals(billObj.getString("vietype"));
        Map<String, DynamicObject> latest = new LinkedHashMap<>();
        for (DynamicObject quote : context.getQuoteData()) {
            latest.putIfAbsent(quote.getString("purlist.id") + "|" + quote.getString("supplier.id"), quote);
        }
        List<DynamicObject> byTime = new ArrayList<>(latest.values());
        byTime.sort(Comparator.comparing((DynamicObject quote) -> quote.getDate("quotedate")));
        Map<String, BigDecimal> values = new LinkedHashMap<>();
        Map<String, BigDecimal[]> pkgSums = new LinkedHashMap<>();
        Map<String, BigDecimal[]> proSums = new LinkedHashMap<>();
        for (DynamicObject quote : byTime) {
            String supplierId = quote.getString("supplier.id");
            values.put(quote.getString("purlist.id") + "|" + supplierId, quote.getBigDecimal(amountKey));
            add(pkgSums, quote.getString("package.id") + "|" + supplierId, quote);
            add(proSums, "project|" + supplierId, quote);
        }
        int sumIndex = "locamount".equals(amountKey) ? 0 : 1;
        Map<String, Integer> ranks = rank(values, highestFirst);
        Map<String, Integer> pkgRanks = rank(sums(pkgSums, sumIndex), highestFirst);
        Map<String, Integer> proRanks = rank(sums(proSums, sumIndex), highestFirst);
        Map<String, Map<String, Object>> quoteRank = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicObject> entry : latest.entrySet()) {
            DynamicObject quote = entry.getValue();
            String supplierId = quote.getString("supplier.id");
            String pkgKey = quote.getString("package.id") + "|" + supplierId;
            Map<String, Object> rankMap = new HashMap<>(16);
            rankMap.put("rank", ranks.get(entry.getKey()));
            rankMap.put("pkgrank", pkgRanks.get(pkgKey));
            rankMap.put("pkgamount", pkgSums.get(pkgKey)[0]);
            rankMap.put("pkgtaxamount", pkgSums.get(pkgKey)[1]);
            rankMap.put("prorank", proRanks.get("project|" + supplierId));
            rankMap.put("proamount", proSums.get("project|" + supplierId)[0]);
            rankMap.put("protaxamount", proSums.get("project|" + supplierId)[1]);
            rankMap.put("supplierquote", quote);
            quoteRank.put(entry.getKey(), rankMap);
        }
        context.setQuoteRank(quoteRank);
    }

    private static void add(Map<String, BigDecimal[]> sums, String key, DynamicObject quote) {
        BigDecimal[] sum = sums.computeIfAbsent(key, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
        sum[0] = sum[0].add(quote.getBigDecimal("locamount"));
        sum[1] = sum[1].add(quote.getBigDecimal("loctaxamount"));
    }

    private static Map<String, BigDecimal> sums(Map<String, BigDecimal[]> sums, int index) {
        Map<String, BigDecimal> values = new LinkedHashMap<>();
        sums.forEach((key, sum) -> values.put(key, sum[index]));
        return values;
    }

    /** The rank of each "group|member" value within its group; a tie keeps the given order. */
    private static Map<String, Integer> rank(Map<String, BigDecimal> values, boolean highestFirst) {
        List<String> keys = new ArrayList<>(values.keySet());
        Comparator<String> byValue = Comparator.comparing(values::get);
        keys.sort(highestFirst ? byValue.reversed() : byValue);
        Map<String, Integer> ranks = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (String key : keys) {
            ranks.put(key, counts.merge(key.substring(0, key.lastIndexOf('|')), 1, Integer::sum));
        }
        return ranks;
    }

    /** Gives every rank of an item the quote that ranks first on it, as optimalquote. */
    public static void rankQuoteData(PdsVieContext context) {
        Map<String, DynamicObject> optimal = new HashMap<>();
        for (Map<String, Object> rankMap : context.getQuoteRank().values()) {
            if (Integer.valueOf(1).equals(rankMap.get("rank"))) {
                DynamicObject quote = (DynamicObject) rankMap.get("supplierquote");
                optimal.put(quote.getString("purlist.id"), quote);
            }
        }
        for (Map<String, Object> rankMap : context.getQuoteRank().values()) {
            DynamicObject quote = (DynamicObject) rankMap.get("supplierquote");
            rankMap.put("optimalquote", optimal.get(quote.getString("purlist.id")));
        }
    }
}
