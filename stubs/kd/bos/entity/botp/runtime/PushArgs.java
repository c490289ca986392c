// Stand-in for the host platform's bill-push arguments.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Plain holder of push settings: hasRight starts true and the other flags false; showReport and
 * hasRight can be set but not read back.
 */
public class PushArgs {

    private String sourceEntityNumber;

    private String targetEntityNumber;

    private String ruleId;

    private List<ListSelectedRow> selectedRows = new ArrayList<>();

    private boolean buildConvReport;

    private boolean autoSave;

    private boolean showReport;

    private boolean hasRight = true;

    private final Map<String, String> customParams = new HashMap<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    /**
     * The given list is kept as is, not copied.
     */
    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public boolean isBuildConvReport() {
        return buildConvReport;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setShowReport(boolean showReport) {
        this.showReport = showReport;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
