// Stand-in for the host platform's bill-push rule metadata: the botp_convertrule rows (see
// ConvertRuleElement) from one entity to another, in store order.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertMetaServiceHelper {

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        QFilter filter = new QFilter("sourceentity", "=", sourceEntityNumber);
        filter.and("targetentity", "=", targetEntityNumber);
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("botp_convertrule", "id", filter.toArray())) {
            rules.add(new ConvertRuleElement(row));
        }
        return rules;
    }
}
