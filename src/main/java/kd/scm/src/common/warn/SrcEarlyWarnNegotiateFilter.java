/*
 * Builds the query condition for negotiation warnings on auditdate: each hour count in earlywarn
 * (default 1) selects documents audited between hours+1 and hours ago, widened by offsettimes
 * minutes (default 5) on both sides. The windows are ORed and passed to getQFilterMap. No
 * parameter object is looked up first, so only a blank earlywarn yields null; an empty map comes
 * back when no count is at least 1.
 */
package kd.scm.src.common.warn;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * @Description 按审核时间筛选的洽谈预警过滤插件
 */
public class SrcEarlyWarnNegotiateFilter implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    public Map<String, Object> getQFilter(ExtFilterContext context) {

        String number = (String) context.getParamMap().get("number");//获取提醒号
        String earlyWarn = String.valueOf(
                ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter", number, "earlywarn", "1"));

        if (StringUtils.isBlank(earlyWarn)) {
            return null;
        }

        // 当前系统时间
        Date ndate = TimeServiceHelper.now();
        QFilter allQfilter = null;
        // 允许偏差时间 默认5分钟
        int offsets = Integer.parseInt(ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter", number, "offsettimes", 5).toString());
        // Separators are colon, comma, full-width comma or semicolon; a non-numeric or empty token
        // throws NumberFormatException.
        String[] earlyWarns = earlyWarn.split("[:,，;]");
        // 拼接提醒配置参数
        for (int i = 0; i < earlyWarns.length; i++) {
            int hours = Integer.parseInt(earlyWarns[i]);
            if (hours >= 1) {
                // With hours 1 and offsets 5, auditdate must lie in (now-2h05m, now-55m]: the
                // lower end is exclusive, the upper end inclusive.
                Date dateFrom = SrcDateUtils.addDateByHours(ndate, -(hours + 1));
                dateFrom = SrcDateUtils.addDateBySeconds(dateFrom, -offsets * 60);

                Date dateTo = SrcDateUtils.addDateByHours(ndate, -hours);
                dateTo = SrcDateUtils.addDateBySeconds(dateTo, offsets * 60);
                QFilter qfilter = new QFilter("auditdate", ">", dateFrom);
                qfilter.and("auditdate", "<=", dateTo);
                if (allQfilter == null) {
                    allQfilter = qfilter;
                } else {
                    allQfilter.or(qfilter);
                }
            }
        }
        if (null != allQfilter) {
            return getQFilterMap(allQfilter, null);
        } else {
            return new HashMap<>(2);
        }
    }

}
