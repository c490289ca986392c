// Stand-in for the host platform's page: holds plain state (the model's row, page-cache strings,
// visible and enabled flags, the messages shown, the forms opened, the operations invoked) in
// lists that a test reads. Nothing is drawn. Pages are found by page id among those created.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();

    private final AbstractFormDataModel model;

    private final String pageId = UUID.randomUUID().toString();

    private final IPageCache pageCache = new PageCache();

    private final FormShowParameter formShowParameter;

    private IFormView parentView;

    private final Map<String, Control> controls = new HashMap<>();

    public final Map<String, Boolean> visible = new HashMap<>();

    public final Map<String, Boolean> enabled = new HashMap<>();

    public final List<String> messages = new ArrayList<>();

    public final List<FormShowParameter> shownForms = new ArrayList<>();

    public final List<String> invokedOperations = new ArrayList<>();

    public final List<String> updatedKeys = new ArrayList<>();

    public boolean closed;

    public FormView(DynamicObject dataEntity) {
        this(dataEntity, new FormShowParameter());
    }

    public FormView(DynamicObject dataEntity, FormShowParameter formShowParameter) {
        this.model = new AbstractFormDataModel(dataEntity);
        this.formShowParameter = formShowParameter;
        formShowParameter.setPageId(pageId);
        if (formShowParameter.getFormId() == null) {
            formShowParameter.setFormId(dataEntity.getDataEntityType().getName());
        }
        PAGES.put(pageId, this);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        formShowParameter.setParentPageId(parentView == null ? null : parentView.getPageId());
    }

    /** Registers a control, so that getControl hands it out under its key. */
    public void putControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getMainView() {
        IFormView main = this;
        while (main.getParentView() != null) {
            main = main.getParentView();
        }
        return main;
    }

    @Override
    public IFormView getView(String pageId) {
        return findView(pageId);
    }

    /** Any page created in this JVM and not closed, by its page id. */
    public static IFormView findView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** A registered control, else an entry grid for an entry, a base-data field for a reference. */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            DynamicObject row = model.getDataEntity();
            if (row.get(key) instanceof DynamicObjectCollection) {
                control = new EntryGrid(key, model);
            } else if (row.getDynamicObjectType().getProperty(key) instanceof BasedataProp) {
                control = new BasedataEdit(key);
            } else {
                control = new Control(key);
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    /** Runs the bill's operation on the page's row; "refresh" reads the stored row again. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        invokedOperations.add(operationKey);
        DynamicObject row = model.getDataEntity();
        if ("refresh".equals(operationKey)) {
            DynamicObject stored = DataStore.stored(getEntityId(), row.getPkValue());
            if (stored != null) {
                model.setDataEntity(DataStore.copyOf(stored));
            }
            return new OperationResult();
        }
        return OperationServiceHelper.executeOperate(operationKey, getEntityId(), new DynamicObject[] {row},
                OperateOption.create());
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(rowIndex < 0 ? key : key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    /**
     * The listener is never called and the message is only recorded, so no answer ever comes back
     * here, whereas the platform shows a dialog and reports the user's answer to the plug-in
     * later.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        messages.add(title + "\n" + message);
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedKeys.add(key + "#" + rowIndex);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // nothing is drawn
    }

    @Override
    public void close() {
        closed = true;
        PAGES.remove(pageId);
    }
}
