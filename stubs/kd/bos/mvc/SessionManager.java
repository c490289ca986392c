// Stand-in for the host platform's session of pages: finds a page by its page id.
package kd.bos.mvc;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;

public class SessionManager {

    /**
     * One instance serves the whole JVM here, unlike the host's getCurrent, which gives the
     * current session's manager.
     */
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return FormView.findView(pageId);
    }
}
