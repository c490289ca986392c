/*
 * Builds the query condition for the stop-bid-time warning: it reads the warning hours and
 * tolerance minutes set on the pds_extfilter parameter found by the reminder number, and turns
 * each hour value into a time window around now plus that many hours. The windows are ORed
 * together and handed to getQFilterMap. Null comes back when the parameter object or its earlywarn
 * value is missing, and an empty map when no hour value is at least 1.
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
import kd.scm.pds.common.util.MessageUtil;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * @Description 投标截止时间预警过滤插件
 */
public class SrcEarlyWarnBidStopTimeFilter implements IExtFilterPlugin {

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
        String stopbiddate = "stopbiddate";
        // Tender and quote bills keep the bid deadline in the deadline field; every other entity
        // uses stopbiddate.
        if ("tnd_tenderbill".equals(entityName) || "tnd_quotebill".equals(entityName)) {
            stopbiddate = "deadline";
        }
        // 当前系统时间
        Date ndate = TimeServiceHelper.now();
        QFilter allQfilter = null;
        // 允许偏差时间 默认35分钟
        int offsets = Integer.parseInt(ExtParameterUtils.getExtParameterValueByNumber("pds_extfilter", number, "offsettimes", 35).toString());

        // Splits on colon, ASCII comma, full-width comma or semicolon; an empty or space-padded
        // token makes Integer.parseInt throw NumberFormatException.
        String[] earlyWarns = earlyWarn.split("[:,，;]");
        // 拼接提醒配置参数
        for (int i = 0; i < earlyWarns.length; i++) {
            int hours = Integer.parseInt(earlyWarns[i]);
            if (hours >= 1) {
                // With hours 24 and offsets 35 the window is strictly between now+23h25m and
                // now+24h35m; values below 1 add no window.
                Date dateFrom = SrcDateUtils.addDateByHours(ndate, hours);
                dateFrom = SrcDateUtils.addDateBySeconds(dateFrom, -offsets * 60);

                Date dateTo = SrcDateUtils.addDateByHours(ndate, hours);
                dateTo = SrcDateUtils.addDateBySeconds(dateTo, (offsets) * 60);
                QFilter qfilter = new QFilter(stopbiddate, ">", dateFrom).and(stopbiddate, "<", dateTo);
                if (allQfilter == null) {
                    allQfilter = qfilter;
                } else {
                    allQfilter.or(qfilter);
                }
            }
        }
        if (null != allQfilter) {
            // 不向代理供应商用户发送消息时，排除采购代理单据
            if (!MessageUtil.isSendMsgAgentSupUser()) {
                allQfilter.and(new QFilter("ispuragent", "=", "0"));
            }
            return getQFilterMap(allQfilter, null);
        } else {
            return new HashMap<>(2);
        }
    }
}
