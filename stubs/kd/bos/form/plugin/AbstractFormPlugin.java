// Stand-in for the host platform's form plug-in base: the page it runs on, set by the host (a test or
// the example), and the event hooks that its subclasses override.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void registerListener(EventObject evt) {
        // the host registers nothing more
    }

    public void beforeBindData(EventObject evt) {
        // the host binds the model's data
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // the host does nothing more when a child page closes
    }
}
