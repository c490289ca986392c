// Stand-in for the shared sourcing module's component-template service: the framework part of a
// bill page made of components. It keeps the page's components (the component keys of its
// template that isShowComponent lets through) and the components it reloaded, in lists that a
// test reads; a component's data is its row in the entity of its key (see TemplateUtil).
package kd.scm.pds.common.comptpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.util.TemplateUtil;

public class PdsCompTplServiceImpl {

    private PdsCompTplContext context;

    /** The components on the page, in the order they were added. */
    public final List<String> components = new ArrayList<>();

    /** The components reloaded after an operation, in order. */
    public final List<String> reloaded = new ArrayList<>();

    public void initParam(PdsCompTplContext context) {
        this.context = context;
    }

    public IFormView getView() {
        return context.getView();
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public IPageCache getPageCache() {
        return getView().getPageCache();
    }

    public void propertyChanged(PdsCompTplContext context) {
        initParam(context);
    }

    public void beforeDoOperation(PdsCompTplContext context) {
        initParam(context);
    }

    /** After an operation of the page, its components are reloaded (unless it failed). */
    public void afterDoOperation(PdsCompTplContext context) {
        initParam(context);
        String opKey = context.getAfterDoOperationEventArgs().getOperateKey();
        boolean isFailed = !context.getAfterDoOperationEventArgs().getOperationResult().isSuccess();
        Map<String, String> reloadCompMap = new HashMap<>(components.size());
        for (String compKey : components) {
            reloadCompMap.put(compKey, getView().getPageId());
        }
        refreshComponetByDoOp(reloadCompMap, opKey, isFailed, false);
    }

    public boolean isShowComponent(String compKey) {
        return true;
    }

    /** Runs the operation on the page's bill; true when it succeeded. */
    public boolean doOperation(String opKey) {
        return getView().invokeOperation(opKey).isSuccess();
    }

    /** The operations that the components take part in. */
    public boolean isDoOperation(String opKey) {
        return "save".equals(opKey) || "submit".equals(opKey);
    }

    /** A component page opens as the bill stands: saved bills editable, others as their status. */
    public void setComponentStatus(BillShowParameter bs) {
        String billStatus = getModel().getDataEntity().getString("billstatus");
        if ("B".equals(billStatus)) {
            bs.setBillStatus(BillOperationStatus.SUBMIT);
        } else if ("C".equals(billStatus)) {
            bs.setBillStatus(BillOperationStatus.AUDIT);
        } else {
            bs.setBillStatus(BillOperationStatus.EDIT);
        }
    }

    /** Components take part in the page's operations; attached ones do not. */
    public boolean isDoCompOperation(String operateKey, String entityKey, boolean isAttach) {
        return !isAttach;
    }

    public boolean isNeedFilterEntityKey(String entityKey, String compKey) {
        return true;
    }

    /** The filter of the bill's component data: of this bill entity, or of any when not needed. */
    public QFilter getCompQfilter(Object pkValue, String entityKey, String compKey) {
        if (isNeedFilterEntityKey(entityKey, compKey)) {
            return TemplateUtil.getComponentQfilter(pkValue, entityKey, compKey);
        }
        return TemplateUtil.getComponentQfilter(pkValue, compKey);
    }

    public void reloadComponent(String targetPage, String compKey, boolean isPlain) {
        reloaded.add(compKey);
    }

    public void refreshComponetByDoOp(Map<String, String> reloadCompMap, String opKey, boolean existsFailOperation,
                                      boolean isPlain) {
        if (existsFailOperation) {
            return;
        }
        for (Map.Entry<String, String> reloadComp : reloadCompMap.entrySet()) {
            reloadComponent(reloadComp.getValue(), reloadComp.getKey(), isPlain);
        }
    }

    public void addComponent(String compKey) {
        if (!components.contains(compKey)) {
            components.add(compKey);
        }
    }

    public void removeComponent(String compKey) {
        components.remove(compKey);
    }

    public void clearComponents() {
        components.clear();
    }

    /** Puts the template's components that show on the page. */
    public void loadComponents(DynamicObject template) {
        for (String compKey : TemplateUtil.getCompKeyListByTemplate(template)) {
            if (isShowComponent(compKey)) {
                addComponent(compKey);
            }
        }
    }
}
