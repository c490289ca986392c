// Stand-in for the shared sourcing module's handler context: the plain values that a job's
// handlers hand on to each other. Collections start empty; succed, verifyOk and handleOk start true.
package kd.scm.pds.common.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;

@SuppressWarnings({"rawtypes"})
public class ExtPluginContext {

    private IFormView view;

    private String entityId;

    private String operationKey;

    private String pluginNumber;

    private long billId;

    private DynamicObject billObj;

    private long projectId;

    private DynamicObject projectObj;

    private DynamicObject sourceObj;

    private DynamicObjectCollection sourceObjs;

    private DynamicObject targetObj;

    private List<DynamicObject> targetObjs = new ArrayList<>();

    private DynamicObject sourceRow;

    private DynamicObject targetRow;

    private DynamicObject compObj;

    private DynamicObject sourceCompObj;

    private DynamicObject targetCompObj;

    private DynamicObject[] rows;

    private QFilter qfilters;

    private String message;

    private String verifyMessage;

    private boolean succed = true;

    private boolean verifyOk = true;

    private boolean handleOk = true;

    private boolean sendMessage;

    private boolean showMessage;

    private boolean needCopyComp;

    private int index;

    private String sourceType;

    private String sourceBill;

    private String pentitykey;

    private String entryEntityId;

    private String subfix = "";

    private String currentCompKey;

    private Set<String> compKeys = new HashSet<>();

    private List<String> entryKeys = new ArrayList<>();

    private List<String> entitykeys = new ArrayList<>();

    private Map<String, List<String>> sceneEntitykeys = new HashMap<>();

    private List<String> rowProperties = new ArrayList<>();

    private List<String> billProperties = new ArrayList<>();

    private Set excludedFields = new HashSet<>();

    private Set handleIds = new HashSet<>();

    private Set<Long> packageIds = new HashSet<>();

    private Set<Long> purlistIds = new HashSet<>();

    private Map paramMap = new HashMap<>();

    private Map<String, Object> paramMap2 = new HashMap<>();

    private Map<String, String> resultMap = new HashMap<>();

    private Map<Long, DynamicObject> objMap = new HashMap<>();

    private Map<Long, DynamicObject> objMap2 = new HashMap<>();

    private Map<String, List<DynamicObject>> objsMap = new HashMap<>();

    private Map<Long, Long> sourceId_targetIdMap = new HashMap<>();

    private List<Map<String, Object>> attachList = new ArrayList<>();

    private AfterDoOperationEventArgs afterDoOperationEventArgs;

    private BeforeDoOperationEventArgs beforeDoOperationEventArgs;

    private HyperLinkClickEvent hyperLinkClickEvent;

    private PropertyChangedArgs propertyChangeArgs;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getPluginNumber() {
        return pluginNumber;
    }

    public void setPluginNumber(String pluginNumber) {
        this.pluginNumber = pluginNumber;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getSourceObj() {
        return sourceObj;
    }

    public void setSourceObj(DynamicObject sourceObj) {
        this.sourceObj = sourceObj;
    }

    public DynamicObjectCollection getSourceObjs() {
        return sourceObjs;
    }

    public void setSourceObjs(DynamicObjectCollection sourceObjs) {
        this.sourceObjs = sourceObjs;
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    public List<DynamicObject> getTargetObjs() {
        return targetObjs;
    }

    public void setTargetObjs(List<DynamicObject> targetObjs) {
        this.targetObjs = targetObjs;
    }

    public DynamicObject getSourceRow() {
        return sourceRow;
    }

    public void setSourceRow(DynamicObject sourceRow) {
        this.sourceRow = sourceRow;
    }

    public DynamicObject getTargetRow() {
        return targetRow;
    }

    public void setTargetRow(DynamicObject targetRow) {
        this.targetRow = targetRow;
    }

    public DynamicObject getCompObj() {
        return compObj;
    }

    public void setCompObj(DynamicObject compObj) {
        this.compObj = compObj;
    }

    public DynamicObject getSourceCompObj() {
        return sourceCompObj;
    }

    public void setSourceCompObj(DynamicObject sourceCompObj) {
        this.sourceCompObj = sourceCompObj;
    }

    public DynamicObject getTargetCompObj() {
        return targetCompObj;
    }

    public void setTargetCompObj(DynamicObject targetCompObj) {
        this.targetCompObj = targetCompObj;
    }

    public DynamicObject[] getRows() {
        return rows;
    }

    public void setRows(DynamicObject[] rows) {
        this.rows = rows;
    }

    public QFilter getQfilters() {
        return qfilters;
    }

    public void setQfilters(QFilter qfilters) {
        this.qfilters = qfilters;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getVerifyMessage() {
        return verifyMessage;
    }

    public void setVerifyMessage(String verifyMessage) {
        this.verifyMessage = verifyMessage;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public boolean isVerifyOk() {
        return verifyOk;
    }

    public void setVerifyOk(boolean verifyOk) {
        this.verifyOk = verifyOk;
    }

    public boolean isHandleOk() {
        return handleOk;
    }

    public void setHandleOk(boolean handleOk) {
        this.handleOk = handleOk;
    }

    public boolean isSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isNeedCopyComp() {
        return needCopyComp;
    }

    public void setNeedCopyComp(boolean needCopyComp) {
        this.needCopyComp = needCopyComp;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getPentitykey() {
        return pentitykey;
    }

    public void setPentitykey(String pentitykey) {
        this.pentitykey = pentitykey;
    }

    public String getEntryEntityId() {
        return entryEntityId;
    }

    public void setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
    }

    public String getSubfix() {
        return subfix;
    }

    public void setSubfix(String subfix) {
        this.subfix = subfix;
    }

    public String getCurrentCompKey() {
        return currentCompKey;
    }

    public void setCurrentCompKey(String currentCompKey) {
        this.currentCompKey = currentCompKey;
    }

    public Set<String> getCompKeys() {
        return compKeys;
    }

    public void setCompKeys(Set<String> compKeys) {
        this.compKeys = compKeys;
    }

    public List<String> getEntryKeys() {
        return entryKeys;
    }

    public void setEntryKeys(List<String> entryKeys) {
        this.entryKeys = entryKeys;
    }

    public List<String> getEntitykeys() {
        return entitykeys;
    }

    public void setEntitykeys(List<String> entitykeys) {
        this.entitykeys = entitykeys;
    }

    public Map<String, List<String>> getSceneEntitykeys() {
        return sceneEntitykeys;
    }

    public void setSceneEntitykeys(Map<String, List<String>> sceneEntitykeys) {
        this.sceneEntitykeys = sceneEntitykeys;
    }

    public List<String> getRowProperties() {
        return rowProperties;
    }

    public void setRowProperties(List<String> rowProperties) {
        this.rowProperties = rowProperties;
    }

    public List<String> getBillProperties() {
        return billProperties;
    }

    public void setBillProperties(List<String> billProperties) {
        this.billProperties = billProperties;
    }

    public Set getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(Set excludedFields) {
        this.excludedFields = excludedFields;
    }

    public Set getHandleIds() {
        return handleIds;
    }

    public void setHandleIds(Set handleIds) {
        this.handleIds = handleIds;
    }

    public Set<Long> getPackageIds() {
        return packageIds;
    }

    public void setPackageIds(Set<Long> packageIds) {
        this.packageIds = packageIds;
    }

    public Set<Long> getPurlistIds() {
        return purlistIds;
    }

    public void setPurlistIds(Set<Long> purlistIds) {
        this.purlistIds = purlistIds;
    }

    public Map getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map paramMap) {
        this.paramMap = paramMap;
    }

    public Map<String, Object> getParamMap2() {
        return paramMap2;
    }

    public void setParamMap2(Map<String, Object> paramMap2) {
        this.paramMap2 = paramMap2;
    }

    public Map<String, String> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, String> resultMap) {
        this.resultMap = resultMap;
    }

    public Map<Long, DynamicObject> getObjMap() {
        return objMap;
    }

    public void setObjMap(Map<Long, DynamicObject> objMap) {
        this.objMap = objMap;
    }

    public Map<Long, DynamicObject> getObjMap2() {
        return objMap2;
    }

    public void setObjMap2(Map<Long, DynamicObject> objMap2) {
        this.objMap2 = objMap2;
    }

    public Map<String, List<DynamicObject>> getObjsMap() {
        return objsMap;
    }

    public void setObjsMap(Map<String, List<DynamicObject>> objsMap) {
        this.objsMap = objsMap;
    }

    public Map<Long, Long> getSourceId_targetIdMap() {
        return sourceId_targetIdMap;
    }

    public void setSourceId_targetIdMap(Map<Long, Long> sourceId_targetIdMap) {
        this.sourceId_targetIdMap = sourceId_targetIdMap;
    }

    public List<Map<String, Object>> getAttachList() {
        return attachList;
    }

    public void setAttachList(List<Map<String, Object>> attachList) {
        this.attachList = attachList;
    }

    public AfterDoOperationEventArgs getAfterDoOperationEventArgs() {
        return afterDoOperationEventArgs;
    }

    public void setAfterDoOperationEventArgs(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        this.afterDoOperationEventArgs = afterDoOperationEventArgs;
    }

    public BeforeDoOperationEventArgs getBeforeDoOperationEventArgs() {
        return beforeDoOperationEventArgs;
    }

    public void setBeforeDoOperationEventArgs(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        this.beforeDoOperationEventArgs = beforeDoOperationEventArgs;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public void setHyperLinkClickEvent(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public PropertyChangedArgs getPropertyChangeArgs() {
        return propertyChangeArgs;
    }

    public void setPropertyChangeArgs(PropertyChangedArgs propertyChangeArgs) {
        this.propertyChangeArgs = propertyChangeArgs;
    }

    public void setMessage(StringBuilder message) {
        this.message = message == null ? null : message.toString();
    }
}
