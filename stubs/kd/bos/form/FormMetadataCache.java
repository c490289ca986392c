// Stand-in for the host platform's form metadata cache: a form's entity is the entity of its name.
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
