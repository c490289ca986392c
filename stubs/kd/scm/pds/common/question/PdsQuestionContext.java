// Stand-in for the shared sourcing module's question context: the page, result and message.
package kd.scm.pds.common.question;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class PdsQuestionContext {

    private IFormView view;

    private BeforeF7SelectEvent beforeF7Evt;

    /** Where the question comes from; "" when the page does not say. */
    private String origin = "";

    private boolean succed = true;

    private String message;

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public BeforeF7SelectEvent getBeforeF7Evt() {
        return beforeF7Evt;
    }

    public void setBeforeF7Evt(BeforeF7SelectEvent beforeF7Evt) {
        this.beforeF7Evt = beforeF7Evt;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
