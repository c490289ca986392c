// Stand-in for the host platform's bill-push result: an operation result with the reports on the
// source bills that failed, and the target rows.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {

    private final List<SourceBillReport> billReports = new ArrayList<>();

    private final List<DynamicObject> targets = new ArrayList<>();

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target rows the push built, filled through the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }
}
