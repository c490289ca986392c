/*
 * After a project is ended through a bid change, may create a follow-up sourcing project,
 * depending on "issource" in the "src_projectend" component. handle exits early when the component
 * is missing or issource is "1". Otherwise createProject runs SrcProjectCopyHandler through
 * ExtPluginFactory, copyProjetInfo copies component and header data for "2" and "3", and
 * writeBackProject records the new project on the end component. The steps run in that order
 * because the copy and the write-back both need the project that createProject returns.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.copycompdata.SrcCopyCompDataUtils;

/**
 * 中止项目后创建新的寻源项目。
 *
 */
public class SrcProjectEndProjectCreator implements IDataHandleService {
    
    private static final long serialVersionUID = 1L;
    
    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        HandleResult result = new HandleResult();
        
        DynamicObject bidChangeObj = handleEvent.getObj();
        DynamicObject endChgObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), "src_projectend");
        if (null == endChgObj) {
            // Returns the result untouched, with no message, when the bid change has no
            // project-end data.
            return result;
        }
        // A missing value falls back to "1", so no project is created.
        String issource = PdsCommonUtils.object2String(endChgObj.getString("issource"), "1");
        // issource 为 1 时不创建新项目
        if ("1".equals(issource)) {
            return result;
        }
        
        DynamicObject projectObj = createProject(bidChangeObj, endChgObj, issource);
        // When the plugin leaves no project on the context, copying and write-back are skipped but
        // success is still reported.
        if (null != projectObj) {
            // The project read through getProjectObj is the copy source, and the new project is
            // the target.
            copyProjetInfo(projectObj, getProjectObj(handleEvent, "src_project"), issource);
            writeBackProject(endChgObj, projectObj, issource);
        }
        
        String message = ResManager.loadKDString("创建新寻源项目成功。", "SrcProjectEndProjectCreator_0", "scm-src-common");
        result.setSuccess(true);
        result.setMessage(message);
        
        return result;
    }

    /**
     * The parameter keys are exactly those read by SrcProjectCopyHandler, and the bid change is
     * passed as the bill object so that its creator becomes the new project's creator.
     */
    protected DynamicObject createProject(DynamicObject bidChangeObj, DynamicObject endChgObj, String issource) {
        // 借用类寻源项目创建逻辑生成新的项目
        String sourceType = endChgObj.getString("srctype.sourcetype.number");
        long srctypeId = endChgObj.getLong("srctype.id");
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(bidChangeObj);
        context.getParamMap().put("sourcetype", sourceType);
        context.getParamMap().put("srctype", srctypeId);
        context.getParamMap().put("bidname", endChgObj.getString("bidname"));
        context.getParamMap().put("billno",  endChgObj.getString("billno"));
        context.getParamMap().put("issource",  issource);
        context.getParamMap().put("version",  endChgObj.getInt("version"));
        ExtPluginFactory.executeExtplugin(SrcProjectCopyHandler.class.getSimpleName(), context, true,
                SrcProjectCopyHandler.class.getName());
        
        // SrcProjectCopyHandler sets this to the reloaded new project when it finishes.
        return context.getProjectObj();
    }

    protected void writeBackProject(DynamicObject endChgObj, DynamicObject projectObj, String issource) {
        endChgObj.set("newproject", projectObj.getLong("id"));
        // With "2" or "4" the handler generated a new bill number, so it is copied back; with "3"
        // the project already took its number from this component.
        if ("2".equals(issource) || "4".equals(issource)) {
            endChgObj.set("billno", projectObj.getString("billno"));
        }
        PdsCommonUtils.saveDynamicObjects(endChgObj);
    }

    protected void copyProjetInfo(DynamicObject projectObj, DynamicObject preProjectObj, String issource) {
        // Component and header data are copied only for issource "2" or "3".
        if (!"2".equals(issource) && !"3".equals(issource)) {
            return;
        }
        
        // The new project acts as target, project and bill, and the earlier project acts as
        // source.
        ExtPluginContext context = new ExtPluginContext();
        context.setSourceObj(preProjectObj);
        context.setTargetObj(projectObj);
        context.setProjectObj(projectObj);
        context.setBillObj(projectObj);
        context.getParamMap().put("issource", issource);
        
        SrcCopyCompDataUtils.copyProjetCompAndHead(context);
    }

}
