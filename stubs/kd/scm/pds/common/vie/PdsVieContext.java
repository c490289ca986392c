// Stand-in for the shared sourcing module's vie context: a plain bean that the hall's handlers
// pass on. Authority, success and verify start true.
package kd.scm.pds.common.vie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class PdsVieContext {

    /** The page the vie is handled from; null when run by the daemon. */
    private IFormView view;

    private long projectId;

    private DynamicObject vieBillObj;

    private String bidStatus;

    private String turns;

    private String vieturns;

    private String vieTechScheme;

    private String vie_purlist;

    private String viePattern;

    private int srcRefreshTimes;

    private List<String> extProperties = new ArrayList<>();

    private String opinion;

    private long delayTimes;

    private String handleType;

    private Date endDate;

    private boolean succed = true;

    private String message;

    private boolean verify = true;

    private boolean authority = true;

    private boolean addTime;

    private long timeoutTimes;

    private int bidtimes;

    private long supplierId;

    private long billId;

    private Map<String, DynamicObject[]> finishData;

    /** The quotes of the turn, as the rank plug-in loaded them. */
    private List<DynamicObject> quoteData;

    /** By "purlistId|supplierId". */
    private Map<String, Map<String, Object>> quoteRank;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public DynamicObject getVieBillObj() {
        return vieBillObj;
    }

    public void setVieBillObj(DynamicObject vieBillObj) {
        this.vieBillObj = vieBillObj;
    }

    public String getBidStatus() {
        return bidStatus;
    }

    public void setBidStatus(String bidStatus) {
        this.bidStatus = bidStatus;
    }

    public String getTurns() {
        return turns;
    }

    public void setTurns(String turns) {
        this.turns = turns;
    }

    public String getVieturns() {
        return vieturns;
    }

    public void setVieturns(String vieturns) {
        this.vieturns = vieturns;
    }

    public String getVieTechScheme() {
        return vieTechScheme;
    }

    public void setVieTechScheme(String vieTechScheme) {
        this.vieTechScheme = vieTechScheme;
    }

    public String getVie_purlist() {
        return vie_purlist;
    }

    public void setVie_purlist(String vie_purlist) {
        this.vie_purlist = vie_purlist;
    }

    public String getViePattern() {
        return viePattern;
    }

    public void setViePattern(String viePattern) {
        this.viePattern = viePattern;
    }

    public int getSrcRefreshTimes() {
        return srcRefreshTimes;
    }

    public void setSrcRefreshTimes(int srcRefreshTimes) {
        this.srcRefreshTimes = srcRefreshTimes;
    }

    public List<String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(List<String> extProperties) {
        this.extProperties = extProperties;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public long getDelayTimes() {
        return delayTimes;
    }

    public void setDelayTimes(long delayTimes) {
        this.delayTimes = delayTimes;
    }

    public String getHandleType() {
        return handleType;
    }

    public void setHandleType(String handleType) {
        this.handleType = handleType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public boolean isAuthority() {
        return authority;
    }

    public void setAuthority(boolean authority) {
        this.authority = authority;
    }

    public boolean isAddTime() {
        return addTime;
    }

    public void setAddTime(boolean addTime) {
        this.addTime = addTime;
    }

    public long getTimeoutTimes() {
        return timeoutTimes;
    }

    public void setTimeoutTimes(long timeoutTimes) {
        this.timeoutTimes = timeoutTimes;
    }

    public int getBidtimes() {
        return bidtimes;
    }

    public void setBidtimes(int bidtimes) {
        this.bidtimes = bidtimes;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public Map<String, DynamicObject[]> getFinishData() {
        return finishData;
    }

    public void setFinishData(Map<String, DynamicObject[]> finishData) {
        this.finishData = finishData;
    }

    public List<DynamicObject> getQuoteData() {
        return quoteData;
    }

    public void setQuoteData(List<DynamicObject> quoteData) {
        this.quoteData = quoteData;
    }

    public Map<String, Map<String, Object>> getQuoteRank() {
        return quoteRank;
    }

    public void setQuoteRank(Map<String, Map<String, Object>> quoteRank) {
        this.quoteRank = quoteRank;
    }
}
