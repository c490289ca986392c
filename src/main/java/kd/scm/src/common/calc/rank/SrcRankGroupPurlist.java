/*
 * Groups the quote rows held in the context by the ranking scope and accumulates per-group totals
 * for the later ranking steps. For each row it derives supplier, package, purlist and material
 * keys and scales the business amount by ratio and weight maps, optionally converting it by a
 * price unit. It then builds a group key and a row key from the sum type. Four context maps, each
 * keyed by group key and then row key, accumulate amount, base value, row count and quantity, and
 * every group key is also recorded in a set. Rows flagged as pre-awarded are collected into the
 * context's present set unless the present rank type is "2".
 */
package kd.scm.src.common.calc.rank;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

/**
 * 根据排名类型分组报价数据
 */
public class SrcRankGroupPurlist implements ISrcRankProcess {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {
        // 分组报价数据,结果在context中
        this.groupPurlistForRank(context);
    }

    //计算金额、份数、基准值和数量的结构  <分组键,<排名键,值>>
    protected void groupPurlistForRank(SrcCalcContext context) {

        // With no rows the method returns before setPresentSet, so the context's present set keeps
        // whatever it held before.
        if (context.getPurlistObjs() == null) {
            return;
        }
        //预中标
        Set<Long> presentSet = new HashSet<Long>();

        for (DynamicObject purlistObj : context.getPurlistObjs()) {
            // 只根据排名方式处理报价数据
            String key1 = "0"; //供应商
            // Missing supplier, package or purlist references fall back to "0", so such rows all
            // share the "0" key and key1 to key3 are never null afterwards.
            String key2 = "0"; //标段
            String key3 = "0"; //标包
            // Unlike the other keys, key4 gets no "0" default and stays null when the field is
            // empty.
            String key4 = purlistObj.getString("materialnane"); //物料
            String entryId = String.valueOf(purlistObj.getPkValue());
            DynamicObject supplierObj = purlistObj.getDynamicObject("supplier");
            DynamicObject packageObj = purlistObj.getDynamicObject("package");
            DynamicObject listObj = purlistObj.getDynamicObject("purlist");
            if (supplierObj != null) {
                key1 = String.valueOf(SrmCommonUtil.getPkValue(supplierObj));
            }
            if (packageObj != null) {
                key2 = String.valueOf(SrmCommonUtil.getPkValue(packageObj));
            }
            if (listObj != null) {
                key3 = String.valueOf(SrmCommonUtil.getPkValue(listObj));
            }
            // The value field named by the context chooses which amount or price field feeds the
            // ranking.
            BigDecimal bizAmount = SrcCalcHelper.getBizAmount(context.getValueField(), purlistObj);


            bizAmount = calcBizAmount(context, key1, key2, key3, key4, bizAmount, purlistObj.getInt("price_uom"));
            // The result has the form "gkey~key", and splitting on "~" recovers both parts; this
            // relies on no key part containing "~".
            String gkey_key = setRankGKeySet(context, key1, key2, key3, key4, entryId);
            String[] keys = gkey_key.split("\\~");


            //按计税类型和决策类型取基准值
            if ("2".equals(context.getProjectObj().getString("taxtype"))) {//不含税基准值
                if ("2".equals(context.getProjectObj().getString("decisiontype"))) {//按金额
                    addAmountAndRowsByKey(context, keys[0], keys[1], bizAmount, purlistObj.getBigDecimal("qty"), purlistObj.getBigDecimal("maxamount"));
                } else {
                    //保存某种排名规则下的基准值
                    addAmountAndRowsByKey(context, keys[0], keys[1], bizAmount, purlistObj.getBigDecimal("qty"), purlistObj.getBigDecimal("maxprice"));
                }
            } else {// 含税基准值
                if ("2".equals(context.getProjectObj().getString("decisiontype"))) {//按金额
                    addAmountAndRowsByKey(context, keys[0], keys[1], bizAmount, purlistObj.getBigDecimal("qty"), purlistObj.getBigDecimal("maxtaxamount"));
                } else {
                    //保存某种排名规则下的基准值
                    addAmountAndRowsByKey(context, keys[0], keys[1], bizAmount, purlistObj.getBigDecimal("qty"), purlistObj.getBigDecimal("maxtaxprice"));
                }
            }
            //预中标排名类型不为2时，记录预中标的报价行
            if (!"2".equals(context.getPresentRankType())) {
                // Row ids are gathered as Long values, and the finished set replaces the context's
                // set instead of being merged into it.
                if (purlistObj.getBoolean("ispresent")) {
                    presentSet.add(SrmCommonUtil.getPkValue(purlistObj));
                }
            }

        }
        context.setPresentSet(presentSet);
    }

    /**
     * Each of key2, key3 and key4 is looked up first in the ratio map and then in the weight map,
     * and every positive hit multiplies the amount, so the factors compound; missing, zero or
     * negative entries leave it unchanged. Example: amount 100, package ratio 0.5 and material
     * weight 2 give 100 × 0.5 × 2 = 100.
     */
    protected BigDecimal calcBizAmount(SrcCalcContext context, String key1, String key2, String key3, String key4, BigDecimal bizAmount, int price_uom) {
        //在计算金额时需要乘上量比和权重
        BigDecimal ratio = BigDecimal.ONE;//量比
        if (key2 != null && context.getRatioMap() != null && context.getRatioMap().get(key2) != null && context.getRatioMap().get(key2).compareTo(BigDecimal.ZERO) > 0) {//按标段
            ratio = context.getRatioMap().get(key2);
            bizAmount = bizAmount.multiply(ratio);
        }
        ratio = BigDecimal.ONE;//量比
        if (key3 != null && context.getRatioMap() != null && context.getRatioMap().get(key3) != null && context.getRatioMap().get(key3).compareTo(BigDecimal.ZERO) > 0) {//按标包
            ratio = context.getRatioMap().get(key3);
            bizAmount = bizAmount.multiply(ratio);
        }
        ratio = BigDecimal.ONE;//量比
        if (key4 != null && context.getRatioMap() != null && context.getRatioMap().get(key4) != null && context.getRatioMap().get(key4).compareTo(BigDecimal.ZERO) > 0) {//按物料
            ratio = context.getRatioMap().get(key4);
            bizAmount = bizAmount.multiply(ratio);
        }
        BigDecimal weight = BigDecimal.ONE; //权重
        if (key2 != null && context.getWeightMap() != null && context.getWeightMap().get(key2) != null && context.getWeightMap().get(key2).compareTo(BigDecimal.ZERO) > 0) {
            weight = context.getWeightMap().get(key2);
            bizAmount = bizAmount.multiply(weight);
        }
        weight = BigDecimal.ONE; //权重
        if (key3 != null && context.getWeightMap() != null && context.getWeightMap().get(key3) != null && context.getWeightMap().get(key3).compareTo(BigDecimal.ZERO) > 0) {
            weight = context.getWeightMap().get(key3);
            bizAmount = bizAmount.multiply(weight);
        }
        weight = BigDecimal.ONE; //权重
        if (key4 != null && context.getWeightMap() != null && context.getWeightMap().get(key4) != null && context.getWeightMap().get(key4).compareTo(BigDecimal.ZERO) > 0) {
            weight = context.getWeightMap().get(key4);
            bizAmount = bizAmount.multiply(weight);
        }
        //比较类型为2或3，且业务值对象为业务价格或含税业务价格时，才考虑价格单位换算关系
        if (((context.getAvgType().equals("3")) || (context.getAvgType().equals("2"))) && ((context.getValueField().equals("locprice")) || (context.getValueField().equals("loctaxprice")))) {
            // A price_uom of zero or less skips the division. Example: 12.5 with price_uom 10
            // gives 1.250000, using scale 6 and rounding mode 6 (half-even).
            if (price_uom > 0) { //按价格单位换算关系折算，舍入模式为6（ROUND_HALF_EVEN）
                bizAmount = (bizAmount.divide(BigDecimal.valueOf(price_uom), 6));
            }
        }
        return bizAmount;
    }

    /**
     * The group key always starts with the bill id and the row key with the supplier. "1" and any
     * unknown sum type rank suppliers across the whole bill. "2" groups by package, and "4" groups
     * by package and material. "3" adds the entry id to the row key, so each quote row ranks on
     * its own: supplier 7, entry 42, package 3 and purlist 5 give the key "7_42|3|5" in the group
     * "bill|3|5".
     */
    protected String setRankGKeySet(SrcCalcContext context, String key1, String key2, String key3, String key4, String entryId) {
        if (context.getRankGKeySet() == null) {//接收分组key
            context.setRankGKeySet(new HashSet<String>());
        }
        String key = null, gkey = null;
        switch (context.getSumType()) {
            case "1"://按项目=供应商
                if (key1 != null) {
                    key = key1;
                    gkey = String.valueOf(context.getBillId());
                }
                break;
            case "2"://按标段=供应商|标段
                if (key1 != null && key2 != null) {
                    key = key1 + "|" + key2;
                    gkey = String.valueOf(context.getBillId()) + "|" + key2;
                }
                break;
            case "3"://按标段包
                if (key1 != null && key2 != null && key3 != null) {
                    key = key1 + "_" + entryId + "|" + key2 + "|" + key3;
                    gkey = String.valueOf(context.getBillId()) + "|" + key2 + "|" + key3;
                }
                break;
            case "4"://按物料
                if (key1 != null && key2 != null && key4 != null) {
                    key = key1 + "|" + key2 + "|" + key4;
                    gkey = String.valueOf(context.getBillId()) + "|" + key2 + "|" + key4;
                }
                break;
            default:
                if (key1 != null) {
                    key = key1;
                    gkey = String.valueOf(context.getBillId());
                }
        }
        // The set is created lazily above and keeps each distinct group key once, however many
        // rows share it.
        context.getRankGKeySet().add(gkey);
        return gkey + '~' + key;
    }

    /**
     * 分组累计数量和金额
     *
     * @param context
     * @param gkey
     * @param key
     * @param bizAmount
     * @param qty
     * @param basePrice
     */
    protected void addAmountAndRowsByKey(SrcCalcContext context, String gkey, String key, BigDecimal bizAmount, BigDecimal qty, BigDecimal basePrice) {
        // The four maps are updated with the same gkey and key, so the count map gives the number
        // of rows behind each summed amount, base value and quantity.
        if (null == gkey || null == key) {
            return;
        }
        Map<String, BigDecimal> rankValueMap = context.getgRankValueMap().get(gkey);

        // The first row of a group stores its value as is, and later rows add to the stored value.
        // Example: rows of 100 and 50 under one key leave 150 with a count of 2.
        if (null == rankValueMap) {
            rankValueMap = new HashMap<String, BigDecimal>(16);
            rankValueMap.put(key, bizAmount);

        } else {
            BigDecimal amount = rankValueMap.get(key) == null ? BigDecimal.ZERO : rankValueMap.get(key);
            rankValueMap.put(key, bizAmount.add(amount));
        }
        context.getgRankValueMap().put(gkey, rankValueMap);

        // Base values are summed, not averaged, so a consumer must divide by the matching count to
        // get a per-row figure.
        Map<String, BigDecimal> rankBaseMap = context.getgRankBaseMap().get(gkey);//基准值
        if (null == rankBaseMap) {
            rankBaseMap = new HashMap<String, BigDecimal>(16);
            rankBaseMap.put(key, basePrice);

        } else {
            BigDecimal baseValue = rankBaseMap.get(key) == null ? BigDecimal.ZERO : rankBaseMap.get(key);

            rankBaseMap.put(key, baseValue.add(basePrice));
        }
        context.getgRankBaseMap().put(gkey, rankBaseMap);

        Map<String, Integer> rankCountMap = context.getgRankCountMap().get(gkey);
        if (null == rankCountMap) {
            rankCountMap = new HashMap<String, Integer>(16);
            rankCountMap.put(key, 1);

        } else {
            int count = rankCountMap.get(key) == null ? 0 : rankCountMap.get(key);
            rankCountMap.put(key, count + 1);
        }
        context.getgRankCountMap().put(gkey, rankCountMap);
        //累计数量
        Map<String, BigDecimal> rankQtyMap = context.getgRankQtyMap().get(gkey);
        if (null == rankQtyMap) {
            rankQtyMap = new HashMap<String, BigDecimal>(16);
            rankQtyMap.put(key, qty);

        } else {
            BigDecimal quantity = rankQtyMap.get(key) == null ? BigDecimal.ZERO : rankQtyMap.get(key);
            rankQtyMap.put(key, qty.add(quantity));
        }
        context.getgRankQtyMap().put(gkey, rankQtyMap);
    }

}
