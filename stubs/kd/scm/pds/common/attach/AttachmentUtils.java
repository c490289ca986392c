// Stand-in for the shared sourcing module's attachment helpers. An attachment is a row of
// bos_attachment (entity, billid, attachkey, name, url).
package kd.scm.pds.common.attach;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentUtils {

    /**
     * Copies the attachments of the source bills onto the target bill; of one attachment panel
     * when attachKey is given, else of every panel.
     */
    public static void cloneAttachments(String srcEntity, Set<String> srcBillIds, String targetEntity,
                                        DynamicObject targetBillObj, String attachKey) {
        QFilter filter = new QFilter("entity", "=", srcEntity).and("billid", "in", srcBillIds);
        if (attachKey != null) {
            filter.and("attachkey", "=", attachKey);
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject attachment : BusinessDataServiceHelper.load("bos_attachment", "", filter.toArray())) {
            DynamicObject copy = (DynamicObject) OrmUtils.clone(attachment, false, true);
            copy.set("entity", targetEntity);
            copy.set("billid", targetBillObj.getPkValue());
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
