/*
 * Mutable holder passed to ISrcAssessStatusHandler.process, carrying project and package ids,
 * package objects, lists of changed packages and scorer tasks, a scoring context and several
 * flags. It has only plain getters and setters plus one decrement. No method checks or links its
 * fields to each other, so callers decide which fields are filled and in what order. The two lists
 * start empty, so handlers can add to them without a null check. Each setter stores the reference
 * it is given rather than a copy.
 */
package kd.scm.src.common.score.assessstatus;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.src.common.score.SrcScoreContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源评审状态变化上下文
 */
@SdkPublic
public class SrcAssessStatusContext {

    private long projectId;//项目ID

    private long packageId;

    private int packageNum;//包件数量

    private DynamicObject[] packageObjs;//所有包件信息

    private DynamicObject packageObj;//包件信息

    /**
     * Starts as an empty ArrayList, so getPackageList returns null only if setPackageList was
     * given null.
     */
    private List<DynamicObject> packageList = new ArrayList<>();//变化后的包件信息

    /**
     * Also starts empty. setScorertaskList replaces the list itself, so a list held from an
     * earlier getScorertaskList call no longer belongs to the context.
     */
    private List<DynamicObject> scorertaskList = new ArrayList<>();//变化后的评审任务信息

    private DynamicObject scorertaskObj;//评审任务信息

    private boolean isPackageChanged = false;//包件状态是否发生改变

    private boolean isAuditScore;//是否审核评分

    private SrcScoreContext scoreContext;//评分上下文

    private boolean isSendMessage;//是否发送通知消息

    private boolean isFinishScore;//是否整个评标流程结束

    private String opKey;

    public boolean isSendMessage() {
        return isSendMessage;
    }

    public void setSendMessage(boolean sendMessage) {
        isSendMessage = sendMessage;
    }

    public boolean isFinishScore() {
        return isFinishScore;
    }

    public void setFinishScore(boolean finishScore) {
        isFinishScore = finishScore;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getPackageId() {
        return packageId;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public int getPackageNum() {
        return packageNum;
    }

    public void setPackageNum(int packageNum) {
        this.packageNum = packageNum;
    }

    /**
     * Lowers the count by one with no lower bound: called when packageNum is 0, it gives -1.
     */
    public void subPackageNum() {
        this.packageNum--;
    }

    public DynamicObject[] getPackageObjs() {
        return packageObjs;
    }

    public void setPackageObjs(DynamicObject[] packageObjs) {
        this.packageObjs = packageObjs;
    }

    public DynamicObject getPackageObj() {
        return packageObj;
    }

    public void setPackageObj(DynamicObject packageObj) {
        this.packageObj = packageObj;
    }

    public List<DynamicObject> getScorertaskList() {
        return scorertaskList;
    }

    public void setScorertaskList(List<DynamicObject> scorertaskList) {
        this.scorertaskList = scorertaskList;
    }

    public List<DynamicObject> getPackageList() {
        return packageList;
    }

    /**
     * Stores the given list by reference, so later changes the caller makes to that list show
     * through getPackageList.
     */
    public void setPackageList(List<DynamicObject> packageList) {
        this.packageList = packageList;
    }

    public DynamicObject getScorertaskObj() {
        return scorertaskObj;
    }

    public void setScorertaskObj(DynamicObject scorertaskObj) {
        this.scorertaskObj = scorertaskObj;
    }

    public boolean isPackageChanged() {
        return isPackageChanged;
    }

    public void setPackageChanged(boolean packageChanged) {
        isPackageChanged = packageChanged;
    }

    public boolean isAuditScore() {
        return isAuditScore;
    }

    public void setAuditScore(boolean auditScore) {
        isAuditScore = auditScore;
    }

    public SrcScoreContext getScoreContext() {
        return scoreContext;
    }

    public void setScoreContext(SrcScoreContext scoreContext) {
        this.scoreContext = scoreContext;
    }
}
