// Stand-in for the host platform's page: its model, cache, controls, and what it was asked to show.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    String getEntityId();

    String getPageId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    OperationResult invokeOperation(String operationKey);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void sendFormAction(IFormView view);

    void close();
}
