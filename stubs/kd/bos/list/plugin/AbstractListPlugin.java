// Stand-in for the host platform's list plug-in base: the page it runs on, set by the host (a test
// or the example), and the event hooks that its subclasses override.
package kd.bos.list.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class AbstractListPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // the host does nothing more after an operation
    }
}
