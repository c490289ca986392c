/*
 * Runs after a material-end change is handled and terminates the whole project once no active
 * material is left. handle first calls isNeedChange, which looks for any purchase-list row of this
 * project that is still being sourced. It then checks the source type and flow filter. Only if
 * both pass does it call projectTerminate. projectTerminate builds a new context through
 * createChangeContext and initValueMap, which fill the template and the bid change field values.
 * It then reuses or creates a src_bidchange bill and runs submit followed by audit on it.
 */
package kd.scm.src.common.change;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * 标的流标后，判断其所有标的是否都已流标，
 * 如果是，则进行项目终止的变更。
 */
public class SrcMaterialEndAfterProjectTerminate implements IDataHandleService {
    private static final long serialVersionUID = 1L;

    /**
     * Returns a result with no success flag and no message when no termination is needed or the
     * filter does not match. Success is set only after projectTerminate finishes without an
     * exception.
     */
    @Override
    public HandleResult handle(HandleEvent handleEvent) {

        String message = ResManager.loadKDString("标的流标--变更后处理--发起项目终止变更开始。", "SrcMaterialEndAfterProjectTerminate_0", "scm-src-common");
        HandleResult result = new HandleResult();
        ExtPluginContext args = new ExtPluginContext();
        // The project is stored both as project and as bill object because createChangeContext
        // reads the project back from getBillObj.
        DynamicObject projectObj = handleEvent.getObj().getDynamicObject("project");
        args.setProjectObj(projectObj);
        args.setBillObj(projectObj);
        args.setProjectId(SrmCommonUtil.getPkValue(projectObj));
        if(!isNeedChange(args)){
            return result;
        }
        // The check is keyed by this class name and the code IDataHandleService_SYS080, so a
        // project whose source type or flow is not configured for it is left unchanged.
        if(!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(args, this.getClass().getName(), "IDataHandleService_SYS080")){
            return result;
        }
        projectTerminate(args);
        result.setSuccess(true);
        message = ResManager.loadKDString("标的流标--变更后处理--发起项目终止变更成功。", "SrcMaterialEndAfterProjectTerminate_1",
                "scm-src-common");
        result.setMessage(message);
        return result;

    }

    /**
     * 创建项目的终止变更。
     * 1、创建
     * 2、提交
     * 3、审批
     */
    public void projectTerminate(ExtPluginContext args){

        // initValueMap must run before getBidChangeBill, because it writes the template id into
        // paramMap and the existing-bill lookup relies on that id.
        ExtPluginContext context = createChangeContext(args);
        DynamicObject changeObj = SrcBidChangeUtil.getBidChangeBill(context);
        if (null == changeObj) {
            //创建、保存
            changeObj = SrcBidChangeUtil.createBidChangeBill(context);
        }
        // Both operations run on a reused bill as well as on a newly created one. Submit comes
        // before audit.
        PdsCommonUtils.doOperation(changeObj, "submit");
        PdsCommonUtils.doOperation(changeObj, "audit");

    }

    /**
     * 完善要创建的变更单的信息。
     */
    public ExtPluginContext createChangeContext(ExtPluginContext args){

        ExtPluginContext context = new ExtPluginContext();
        context.setProjectObj(args.getBillObj());
        context.setProjectId(args.getProjectId());
        // Passing the caller's parameter map on lets a template given by the caller reach
        // initValueMap before the SYS042 fallback is tried.
        context.setParamMap(args.getParamMap());
        initValueMap(context);
        return context;
    }

    /**
     * 初始化变更模板、调整原因
     */
    public void initValueMap(ExtPluginContext context){

        // These are field values for the src_bidchange bill. They are stored in paramMap2 under
        // that entity key at the end of the method.
        Map<String, Object> valueMap = new HashMap<>(8);
        // 发起方
        valueMap.put("changesource", "3");
        valueMap.put("project", context.getProjectId());
        // 模板
        long templateId = PdsCommonUtils.object2Long(context.getParamMap().get("template"));
        //如果上下文没有传值，则使用编码为 SYS042 的模板
        if(templateId == 0L){
            templateId = PdsCommonUtils.getBasedataIdByNumber("pds_tplconfig", "SYS042");
        }
        valueMap.put("template", templateId);
        // The existing change bill is looked up by the template in paramMap.
        context.getParamMap().put("template", templateId);
        // The template configuration is loaded and set as the context's source object, next to its
        // id in valueMap.
        DynamicObject changeType = BusinessDataServiceHelper.loadSingle(templateId, "pds_tplconfig");
        context.setSourceObj(changeType);

        // 变更原因简述
        valueMap.put("remark", ResManager.loadKDString("标的全部流标、废标或弃标的后，自动进行项目终止。", "SrcMaterialEndAfterProjectTerminate_3", "scm-src-common"));
        // Business type and organisation are copied from the project. The current node is resolved
        // from the project's entity name.
        valueMap.put("biztype", context.getProjectObj().getLong("biztype.id"));
        valueMap.put("org", context.getProjectObj().getLong("org.id"));
        valueMap.put("currentnode", PdsCommonUtils.getNodeIdByEntityName(context.getProjectObj().getDataEntityType().getName()));
        context.getParamMap2().put("src_bidchange", valueMap);

    }

    /**
     * 判断标的流标后是否需要创建变更单：即判断所有标的是否都流标，如果都流标，就需要。
     */
    public boolean isNeedChange(ExtPluginContext args){

        // Queries src_purlistf7 for this project's rows with bill type 2 or 4 whose entry status
        // is one of five sourcing statuses. A single such row, for example one in QUOTED, makes
        // exists return true, so the method returns false and no termination bill is made.
        QFilter qfilter  = new QFilter("project", "=", args.getProjectId());
        qfilter.and("billtype", "in", PdsCommonUtils.buildSet("2", "4"));
        Set<String> statusSet = PdsCommonUtils.buildSet(
                ProjectStatusEnums.TOQUOTE.getValue(),
                ProjectStatusEnums.QUOTED.getValue(),
                ProjectStatusEnums.OPENED.getValue(),
                ProjectStatusEnums.DECIDED.getValue(),
                ProjectStatusEnums.SIGNED.getValue());
        qfilter.and("entrystatus", "in", statusSet);
        if(QueryServiceHelper.exists("src_purlistf7", qfilter.toArray())){
            return false;
        }
        return true;

    }

}
