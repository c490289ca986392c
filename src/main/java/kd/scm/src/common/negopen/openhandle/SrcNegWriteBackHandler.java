/*
 * This copies quote-detail values back onto the entry rows of each negotiation component held in
 * the context, then saves each component that has rows. Each entry row is matched to a quote row
 * through the context map keyed by entry id. The fields copied depend on the row's component key
 * and come from the component configuration of the first quote bill, with extra calculation fields
 * forced in. Field lists are cached both per call and in the context's config map, so the
 * configuration for a key is read at most once per context.
 */
package kd.scm.src.common.negopen.openhandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.TndQuoteUtil;
import kd.scm.src.common.negopen.ISrcNegOpenHandler;
import kd.scm.src.common.negopen.SrcNegOpenContext;
import kd.scm.src.common.util.SrcNegotiateUtil;

/**
 * 回写报价明细数据
 */
public class SrcNegWriteBackHandler implements ISrcNegOpenHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcNegOpenContext context) {
        writeBackFromQuoteBill(context);
    }
    
    /**
     * Each component's entry rows are filled from the quote detail map held in the context, and the
     * component is saved. Components without rows are skipped.
     */
    protected void writeBackFromQuoteBill(SrcNegOpenContext context) {
        Map<String, DynamicObject> compKey_compObjMap = context.getCompKey_compObjMap();
        for (Map.Entry<String, DynamicObject> entry : compKey_compObjMap.entrySet()) {
            DynamicObject compObj = entry.getValue();
            DynamicObjectCollection entryRows = compObj.getDynamicObjectCollection("entryentity");
            if (null == entryRows || entryRows.size() == 0) {
                continue;
            }
            // 回写报价明细
            writeBackNegotiateData(context, entryRows, context.getNegId_quoteEntryMap());
            // The component is saved even when nothing changed, for example when the quote map is
            // null.
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
    }
    
    /**
     * 回写开标明细字段数据
     * @param context 议标开标上下文
     * @param negEntryRows 议标开标明细表数据
     * @param negId_quoteEntryMap 开标明细id对应的报价明细数据
     */
    private void writeBackNegotiateData(SrcNegOpenContext context, DynamicObjectCollection negEntryRows, 
                                                                Map<String, DynamicObject> negId_quoteEntryMap) {
        if (negId_quoteEntryMap == null) {
            return;
        }
        List<String> writebackFieldList = null;
        // This is a per-call cache from component key to field list, layered on the context cache
        // used by getWriteBackFieldList.
        Map<String, List<String>> compKeyWriteBackListMap = new HashMap<String, List<String>>(negEntryRows.size());
        for (DynamicObject negEntryRow : negEntryRows) {
            String Key = negEntryRow.getString("id");
            DynamicObject compKeyObj = negEntryRow.getDynamicObject("compkey");
            // 报价明细数据
            DynamicObject quoteEntryRow = negId_quoteEntryMap.get(Key);
            if (null == quoteEntryRow) {
                continue;
            }
            // 根据组件key查询是否回写字段
            String compKey = null == compKeyObj ? "" : compKeyObj.getString("number");
            writebackFieldList = compKeyWriteBackListMap.get(compKey);
            if (null == writebackFieldList) {
                writebackFieldList = getWriteBackFieldList(context, compKey, "entryentity");
                compKeyWriteBackListMap.put(compKey, writebackFieldList);
            }
            for (int i = 0; i < writebackFieldList.size(); i++) {
                // An exception on one field is swallowed, so the remaining fields of the row are
                // still copied.
                try {
                    DataEntityPropertyCollection proCols = quoteEntryRow.getDataEntityType().getProperties();
                    if (proCols.isEmpty()) {
                        continue;
                    }
                    // A multi-basedata field, judged by the quote row's property, is copied
                    // through setFJVal; any other field is copied by get and set under the same
                    // name.
                    if (proCols.get(writebackFieldList.get(i)) instanceof MulBasedataProp) {
                        SrcNegotiateUtil.setFJVal(negEntryRow, quoteEntryRow, writebackFieldList.get(i));
                    } else {
                        negEntryRow.set(writebackFieldList.get(i), quoteEntryRow.get(writebackFieldList.get(i)));
                    }
                } catch (Exception e) {
                    // 异常不处理，继续循环
                }
            }
            // 回写状态
            negEntryRow.set("entrystatus", quoteEntryRow.get("entrystatus"));
            // 回写阶梯单价
            TndQuoteUtil.writeBackTieredSubEntry(negEntryRow, quoteEntryRow);
        }
    }
    
    protected List<String> getWriteBackFieldList(SrcNegOpenContext context, String compKey, String compEntryKey) {
        // The context cache is checked first; on a miss, the list is filled from the first quote
        // bill's component configuration, reading fields whose iswriteback flag is true.
        List<String> writebackFieldList = context.getCompKey_compConfigMap().get(compKey);
        if (null == writebackFieldList && null != context.getQuotebillObjs() && context.getQuotebillObjs().length > 0) {
            writebackFieldList = PdsCompConfigUtil.getPros(
                    context.getQuotebillObjs()[0], compKey, "entryentity", "iswriteback", true);
            // A null result is cached as an empty list, so the configuration is not read again for
            // this key.
            if (null == writebackFieldList) {
                writebackFieldList = new ArrayList<String>();
            } else {
                // 增加默认回写的特定字段
                addSpecialWriteBackField(writebackFieldList);
            }
            // The list stored here is the same object that addSpecialWriteBackField changed, so
            // the added fields are cached with it.
            context.getCompKey_compConfigMap().put(compKey, writebackFieldList);
        }
        // When there are no quote bills, nothing is cached and an empty list is returned, so later
        // calls try again.
        if (null == writebackFieldList) {
            return new ArrayList<String>();
        }
        return writebackFieldList;
    }
    
    /**
     * 增加特定字段
     * @param writebackFieldList
     */
    protected void addSpecialWriteBackField(List<String> writebackFieldList) {
        // 报价时间是回写字段，不配置需强制增加
        if (!writebackFieldList.contains("quotedate")) {
            writebackFieldList.add("quotedate");
        }
        // taxrate follows taxitem and replyvalue follows reply; each is appended whenever its
        // paired field is present.
        if (writebackFieldList.contains("taxitem")) {
            writebackFieldList.add("taxrate");
        }
        if (writebackFieldList.contains("reply")) {
            writebackFieldList.add("replyvalue");
        }
        List<String> calPros = new ArrayList<String>(8);
        calPros.add("qty");
        calPros.add("price");
        calPros.add("taxprice");
        calPros.add("amount");
        calPros.add("taxamount");
        calPros.add("tax");
        calPros.add("dctamount");
        
        // If any of qty, price, taxprice, amount or taxamount is written back, every missing one
        // of the seven calculation fields is appended. For example, [price] becomes [price,
        // quotedate, qty, taxprice, amount, taxamount, tax, dctamount].
        if (writebackFieldList.contains("taxprice") || writebackFieldList.contains("price") || writebackFieldList.contains("amount")
                || writebackFieldList.contains("taxamount") || writebackFieldList.contains("qty")) {
            for (String calPro : calPros) {
                if (!writebackFieldList.contains(calPro)) {
                    writebackFieldList.add(calPro);
                }
            }
        }
    }
}
