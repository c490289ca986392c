/*
 * Creates a new sourcing project and fills its header from an earlier project and from the
 * context's parameter map. A new bill id is allocated first. The target is the context's target
 * object or, if there is none, the loaded new bill, and the source is the context's source object
 * or the bill object's "project". Fields are copied according to issource, and the project is
 * saved, initialized by id, reloaded and stored on the context as its project object.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 创建新寻源项目，并进行数据的复制
 *
 */
public class SrcProjectCopyHandler implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;
    
    @Override
    public void process(ExtPluginContext context) {
        createAndCopyProject(context);
    }
    
    public void createAndCopyProject(ExtPluginContext context) {
        // srctype is unboxed from the map, so a missing value throws NullPointerException.
        String sourceType = (String) context.getParamMap().get("sourcetype");
        long srctypeId = (Long) context.getParamMap().get("srctype");
        // A missing issource becomes "", which takes the branches for a fresh bill number and
        // skips the apply, source and scene copy.
        String issource = PdsCommonUtils.object2String(context.getParamMap().get("issource"), "");
        long projectId = SrcProjectUtil.createNewBillId("src_project", sourceType, srctypeId, false);

        DynamicObject projectObj = null != context.getTargetObj() ? context.getTargetObj()
                : BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        DynamicObject preProjectObj = null != context.getSourceObj() ? context.getSourceObj()
                : context.getBillObj().getDynamicObject("project");
        // With issource "3", the bill number and version come from the parameters; every other
        // value gets a newly generated bill number.
        if ("3".equals(issource)) {
            projectObj.set("billno", context.getParamMap().get("billno"));
            projectObj.set("version", context.getParamMap().get("version"));
        } else {
            PdsCommonUtils.setBillNo("src_project", projectObj);
        }
        projectObj.set("bidname", context.getParamMap().get("bidname"));
        projectObj.set("org", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("org")));
        // Only issource "2" and "3" also carry over the sourcing apply, the source and the scene.
        if ("2".equals(issource) || "3".equals(issource)) {
            projectObj.set("srcapply", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("srcapply")));
            projectObj.set("source", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("source")));
            projectObj.set("scene", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("scene")));
        }
        projectObj.set("currency", SrmCommonUtil.getPkValue(preProjectObj.getDynamicObject("currency")));
        projectObj.set("biztype", preProjectObj.getString("biztype"));
        projectObj.set("taxtype", preProjectObj.getString("taxtype"));
        projectObj.set("tendertype", preProjectObj.getString("tendertype"));
        // Places the new project on the project business node, looked up by its number.
        projectObj.set("currentnode",
                PdsCommonUtils.getBasedataIdByNumber("pds_biznode", PdsBizNodeEnums.PROJECT.getValue()));
        // Creator fields are filled only when a bill object is present.
        if (null != context.getBillObj()) {
            projectObj.set("creator", context.getBillObj().getLong("creator.id"));
            projectObj.set("projectcreator", context.getBillObj().getLong("creator.id"));
        }
        // Saving comes before initProjectById because initialization works from the stored id.
        PdsCommonUtils.saveDynamicObjects(projectObj);
        SrcProjectUtil.initProjectById(projectId);
        // Reloading hands the context the initialized project instead of the in-memory copy.
        projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        context.setProjectObj(projectObj);
    }
}
