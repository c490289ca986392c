/*
 * Builds the query condition for the planned-bid-opening warning: each hour count in earlywarn
 * (default 24 and 48) becomes a window of that many hours from now on the planned opening date.
 * Each window is widened by offsettimes minutes (default 35) each way, and the windows are ORed
 * and passed to getQFilterMap. Null comes back when the pds_extfilter object found by the reminder
 * number or its earlywarn value is missing, and an empty map when no count is at least 1.
 */
package kd.scm.src.common.warn;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * @Description 计划开标时间预警过滤插件
 */
public class SrcEarlyWarnViePlanOpenDateFilter implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    public Map<String, Object> getQFilter(ExtFilterContext context) {

        String number = (String) context.getParamMap().get("number");//获取提醒号
        DynamicObject extFilterObj = ExtParameterUtils.getExtParameterObjByNumber("pds_extfilter", number);//根据number获取扩展参数对象
        if (extFilterObj == null) {
            return null;
        }
        String earlyWarn = String.valueOf(
                ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter", number, "earlywarn", "24,48"));
        if (StringUtils.isBlank(earlyWarn)) {
            return null;
        }
        String entityName = extFilterObj.getString("basedata.number");
        String planOpenDate = "planopendate";
        // Tender and quote bills read the date from their linked project; other entities use their
        // own planopendate field.
        if ("tnd_tenderbill".equals(entityName) || "tnd_quotebill".equals(entityName)) {
            planOpenDate = "project.planopendate";
        }
        // 当前系统时间
        Date ndate = TimeServiceHelper.now();
        QFilter allQfilter = null;
        // 允许偏差时间 默认35分钟
        int offsets = Integer.parseInt(ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter", number, "offsettimes", 35).toString());

        // Tokens split on colon, comma, full-width comma or semicolon must parse as integers,
        // otherwise NumberFormatException is thrown.
        String[] earlyWarns = earlyWarn.split("[:,，;]");
        // 拼接提醒配置参数
        for (int i = 0; i < earlyWarns.length; i++) {
            int hours = Integer.parseInt(earlyWarns[i]);
            if (hours >= 1) {
                // Hours 48 with offsets 35 selects open dates strictly between now+47h25m and
                // now+48h35m.
                Date dateFrom = SrcDateUtils.addDateByHours(ndate, hours);
                dateFrom = SrcDateUtils.addDateBySeconds(dateFrom, -offsets * 60);

                Date dateTo = SrcDateUtils.addDateByHours(ndate, hours);
                dateTo = SrcDateUtils.addDateBySeconds(dateTo, (offsets) * 60);
                QFilter qfilter = new QFilter(planOpenDate, ">", dateFrom).and(planOpenDate, "<", dateTo);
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
