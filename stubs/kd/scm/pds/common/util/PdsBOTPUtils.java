// Stand-in for the shared sourcing module's bill-push helpers: the push of the context's selected
// rows (handleIds) of sourceBill into the entity named by paramMap "targetbill", and the source
// rows a pushed target row links to.
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

public class PdsBOTPUtils {

    /**
     * Pushes the rows; the targets go to targetObjs. On failure succed is false, targetObjs null and
     * the message says why.
     */
    public static void doConvertService(ExtPluginContext context) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(context.getSourceBill());
        args.setTargetEntityNumber((String) context.getParamMap().get("targetbill"));
        for (Object id : context.getHandleIds()) {
            ListSelectedRow row = new ListSelectedRow(id);
            row.setEntryEntityKey(context.getEntryEntityId());
            args.getSelectedRows().add(row);
        }
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (result.isSuccess()) {
            context.setTargetObjs(result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                    EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber())));
        } else {
            context.setSucced(false);
            context.setTargetObjs(null);
            context.setMessage(result.getMessage());
        }
    }

    /** The ids of the source rows (or source entry rows) that the entries of the pushed row link to. */
    public static Set<Long> getSrcEntryIdsByBotpLink(DynamicObject targetObj) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map.Entry<String, Object> value : targetObj.getValues().entrySet()) {
            if (!(value.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                if (row.containsProperty("linksourceid")) {
                    long entryId = row.getLong("linksourceentryid");
                    ids.add(entryId != 0L ? entryId : row.getLong("linksourceid"));
                }
            }
        }
        return ids;
    }
}
