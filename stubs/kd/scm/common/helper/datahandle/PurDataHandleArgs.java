// Stand-in for the shared supplier-management module's arguments of a data-handling task: which
// task config runs on which bill, with the caller's parameters.
package kd.scm.common.helper.datahandle;

import java.util.Map;

public class PurDataHandleArgs {

    private String sourceBillType;
    private Long taskConfigId;
    private String sourceBillId;
    private String sourceBillResultFiled;
    private String sourceBillkey;
    private Map<String, Object> params;
    private boolean createNewTask;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillResultFiled() {
        return sourceBillResultFiled;
    }

    public void setSourceBillResultFiled(String sourceBillResultFiled) {
        this.sourceBillResultFiled = sourceBillResultFiled;
    }

    public String getSourceBillkey() {
        return sourceBillkey;
    }

    public void setSourceBillkey(String sourceBillkey) {
        this.sourceBillkey = sourceBillkey;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public boolean isCreateNewTask() {
        return createNewTask;
    }

    public void setCreateNewTask(boolean createNewTask) {
        this.createNewTask = createNewTask;
    }
}
