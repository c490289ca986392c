// Stand-in for the host platform's attachment service: the attachments of a bill's attachment
// panel, kept as rows of bos_attachment (formid, interid, attachkey, and the attachment's values).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    /** The attachments of the bill's panel, as name/value maps. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId);
        filter.and("interid", "=", String.valueOf(pkId));
        filter.and("attachkey", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "", filter.toArray())) {
            Map<String, Object> attachment = new LinkedHashMap<>(row.getValues());
            attachment.remove("id");
            attachment.remove("formid");
            attachment.remove("interid");
            attachment.remove("attachkey");
            attachments.add(attachment);
        }
        return attachments;
    }

    /** Adds the attachments to the bill's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            for (Map.Entry<String, Object> value : attachment.entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
            row.set("formid", formId);
            row.set("interid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
