/*
 * Validates a material-end change before it is pushed, and stops at the first failing check with a
 * localized message on the result. The checks run in this order: common change validation, at
 * least one entry with a material, a quoted-row check for source class C011402, a check that not
 * every material has ended, a check for duplicate supplier and purchase-list pairs, a check that
 * no contract has been pushed, and finally a check that every re-sourced entry has a sourcing
 * flow.
 */
package kd.scm.src.common.change;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.src.common.contract.SrcContractUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 标的流标校验
 */
public class SrcMaterialEndPushValidator implements IDataValidateService {

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {

        // The common validation supplies the project and the change component used below. On
        // failure its result is returned as it is.
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent, "src_materialend");
        if(!result.isSuccess()){
            return result;
        }

        DynamicObjectCollection rows = result.getChgCompObj().getDynamicObjectCollection("entryentity");

        // 分录中标的为空，提示不能为空。
        if(rows.stream().noneMatch(e -> e.getLong("purlist.id") > 0) ){
            result.setMessage(ResManager.loadKDString("标的流标变更分录不能为空。", "SrcMaterialEndPushValidator_0", "scm-src-common"));
            result.setSuccess(false);
            return result;
        }


        //寻源类别 C011402 独有校验
        //本项目没有供应商报价分录，无法进行标的流标！
        String sourceclass = result.getProjectObj().getString("sourceclass.number");
        if ("C011402".equals(sourceclass)) {
            long projectId = SrmCommonUtil.getPkValue(result.getProjectObj());
            QFilter qfilter = new QFilter("project", "=", projectId);
            // The status is compared as text, so any status value ordered at or after B counts as
            // quoted.
            qfilter.and("entrystatus", ">=", "B");
            if (!QueryServiceHelper.exists("src_purlistf7", qfilter.toArray())) {
                result.setMessage(ResManager.loadKDString("本项目没有供应商报价分录，无法进行流标。如果是线下流程，请先保存定标单。", "SrcMaterialEndPushValidator_4",
                        "scm-src-common"));
                result.setSuccess(false);
                return result;
            }
        }

        // isAllPurlistEnd writes its failure into the shared result, so success is checked again
        // here.
        isAllPurlistEnd(rows, result);
        if(!result.isSuccess()){
            return result;
        }

        // 校验标的流标是否重复
        Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "supplier", "purlist", null);
        if(!(Boolean)resultMap.get("succed")){
            result.setMessage(resultMap.get("message").toString());
            result.setSuccess(false);
            return result;
        }

        // 校验合同是否下推
        String message = SrcContractUtils.contractHasPush(result.getProjectObj());
        if(null != message){
            result.setMessage(message);
            result.setSuccess(false);
            return result;
        }

        // 是否选择寻源类型
        return isSelectSourceType(rows,result);
    }

    /**
     * An entry fails when its issource value is the text true and its srctype is null. The seq
     * numbers of failing entries are joined with commas, for example rows 2 and 5 give "2,5".
     * Because they come from a set, their order is not guaranteed.
     */
    private ValidateResult isSelectSourceType(DynamicObjectCollection rows,ValidateResult result){

        List<DynamicObject> sourceTypeList = rows
                .stream()
                .filter(e->e.getString("issource").equals("true"))
                .filter(e->Objects.isNull(e.getString("srctype")))
                .collect(Collectors.toList());
        if (sourceTypeList.size()==0){
            return result;
        }

        Set<Integer> materialIdSet = sourceTypeList
                .stream()
                .map(e->e.getInt("seq"))
                .collect(Collectors.toSet());
        // 序号
        String indexStr = materialIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
        result.setMessage(String.format(ResManager.loadKDString("第%1$s行分录标的开启了“是否重新寻源”按钮，寻源流程不允许为空。",
                "SrcMaterialEndPushValidator_1", "scm-src-common"),indexStr));
        result.setSuccess(false);
        return result;
    }

    /**
     * 校验本项目是否所有标的均已流标：
     *   已流标的标的数不小于标的总数时，不允许进行标的流标变更。
     */
    public ValidateResult isAllPurlistEnd(DynamicObjectCollection rows, ValidateResult result){

        // Compares the count of ended material ids with the count of the project's bill type 1
        // rows in src_purlistf7. For example, 3 ended against 3 rows fails, and so does 0 against
        // 0, since the check is >=.
        long projectId = SrmCommonUtil.getPkValue(result.getProjectObj());
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);

        QFilter purlistFilter = new QFilter("project", "=", projectId);
        purlistFilter.and("billtype", "=", "1");
        DynamicObjectCollection purlistRows = QueryServiceHelper.query("src_purlistf7", "id", purlistFilter.toArray());
        Set<Long> purListIds = purlistRows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        if(purListEndIds.size() >= purListIds.size()){
            result.setMessage(ResManager.loadKDString("本项目所有标的均要被流标，可能导致流程无法执行，请用 项目终止/废标 进行变更。",
                    "SrcMaterialEndPushValidator_2", "scm-src-common"));
            result.setSuccess(false);
        }

        return result;

    }

}
