// Stand-in for the host platform's base-data field control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class BasedataEdit extends Control {

    private boolean mustInput;

    private LocaleString caption;

    public BasedataEdit(String key) {
        super(key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
