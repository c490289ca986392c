/*
 * Builds the query condition for experts whose aptitude entries expire in a configured number of
 * days. Each day count from earlywarn (default 15 and 30) becomes a one-calendar-day window on
 * entry_aptitude.dateto, and the windows are ORed and passed to getQFilterMap. Null is returned
 * when the parameter object or its value is missing, and an empty map when no count is at least 1.
 */
package kd.scm.src.common.warn;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * @Description 专家资质即将到期预警过滤插件
 */

public class SrcEarlyWarnExpertAptitudeFilter implements IExtFilterPlugin {
    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {

        String number = (String) context.getParamMap().get("number");// 获取提醒号
        DynamicObject extFilterObj = ExtParameterUtils.getExtParameterObjByNumber("pds_extfilter", number);// 根据number获取扩展参数对象
        if (extFilterObj == null) {
            return null;
        }
        String earlyWarn = String.valueOf(ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter", number, "earlywarn", "15,30"));

        if (StringUtils.isBlank(earlyWarn)) {
            return null;
        }

        // Formatting to yyyy-MM-dd and parsing back drops the time of day, so every window starts
        // at midnight.
        String ndateShort = DateUtil.date2str(TimeServiceHelper.now(), "yyyy-MM-dd");
        Date ndate = DateUtil.string2date(ndateShort, "yyyy-MM-dd");
        String aptitudeDate = "entry_aptitude.dateto";

        QFilter allQfilter = null;

        String[] earlyWarns = earlyWarn.split("[:,，;]");
        // 拼接提醒配置参数
        for (int i = 0; i < earlyWarns.length; i++) {
            int days = Integer.parseInt(earlyWarns[i]);
            if (days >= 1) {
                // For days 15 the window is [today+15 days 00:00, today+16 days 00:00), so a
                // dateto anywhere on that calendar day matches; no tolerance offset applies here.
                Date dateFrom = SrcDateUtils.addDateByHours(ndate, days * 24);

                Date dateTo = SrcDateUtils.addDateByHours(ndate, (days + 1) * 24);
                // 生成不同天数的筛选条件
                QFilter qfilter = new QFilter(aptitudeDate, ">=", dateFrom).and(aptitudeDate, "<", dateTo);
                if (allQfilter == null) {
                    allQfilter = qfilter;
                } else {
                    allQfilter.or(qfilter);
                }
            }
        }

        if (null != allQfilter) {
            return getQFilterMap(allQfilter, null);
        }

        return new HashMap<>(2);
    }
}
