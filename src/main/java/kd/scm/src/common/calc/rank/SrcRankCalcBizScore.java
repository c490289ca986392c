/*
 * When business scoring is on, loads the scored manual-input index rows of the bill whose
 * evaluation is complete. It sums their final scores per supplier, optionally per package, and per
 * index entry into the context's business score map. It then averages those sums by count,
 * applying the business ratio.
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 计算评标系统评分
 */
public class SrcRankCalcBizScore implements ISrcRankProcess {
    @Override
    public void process(SrcCalcContext context) {
        // 判断是否开启业务评分
        if (!context.isBizScore()) {
            return;
        }
        // 计算手工输入系统评分
        calcManualBizScore(context);
    }

    /**
     * 手工输入内容计算评标业务评分
     */
    protected void calcManualBizScore(SrcCalcContext context) {
        // Only scored index lines of this bill are loaded, and only from evaluation tasks with
        // manual-input index type and status D.
        QFilter qFilter = new QFilter("index.billid", "=", context.getBillId());
        qFilter.and("scored", "=", "1");// 已评分
        qFilter.and("billid.indextype.basetype", "=", "2");// 手工输入
        qFilter.and("billid.bizstatus", "=", "D");// 完成评标
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask_indexf7",
                "billid,index,manscore,finalscore", new QFilter[] { qFilter });
        // With no matching rows the business score map is left unchanged.
        if (rows == null || rows.length == 0) {
            return;
        }

        Map<String, Integer> bizCountMap = new HashMap<>(8);
        for (DynamicObject row : rows) {
            // src_scoretask_indexf7 -> 评标结果 - 已评分 - 手工输入
            String key = null;
            String keySupplier = null;
            String keyPackage = null;
            String keyOther = null;// 其他维度
            keySupplier = String.valueOf(SrmCommonUtil.getPkValue(row.getDynamicObject("billid.supplier")));
            if (null != row.getDynamicObject("billid.package")) {
                keyPackage = String.valueOf(SrmCommonUtil.getPkValue(row.getDynamicObject("billid.package")));
            }
            // For sum types 2, 3 and 4 the package joins the key when one is present. For example,
            // supplier 11, package 22 and index entry 33 give "11|22|33"; without a package the
            // key is "11|33".
            boolean flag = (Objects.equals(context.getSumType(), "2")
                    || Objects.equals(context.getSumType(), "3")
                    || Objects.equals(context.getSumType(), "4")) && null != keyPackage;
            if (flag) {
                keySupplier = keySupplier + "|" + keyPackage;
            }
            keyOther = String.valueOf(row.getLong("index.srcentryid"));
            key = keySupplier + "|" + keyOther;

            BigDecimal sumScore = row.getBigDecimal("finalscore");
            // Each final score is added under its key and counted in bizCountMap. The averaging
            // step later divides each sum by that count.
            SrcCalcHelper.sumScoreValue(context.getBizScoreMap(), bizCountMap, key, null, sumScore);
        }
        // 分项平均分
        SrcCalcHelper.averageScoreValue(bizCountMap, context.getBizScoreMap(), context.getRatio_biz());
    }
}
