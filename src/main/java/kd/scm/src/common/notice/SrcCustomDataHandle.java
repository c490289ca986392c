/*
 * Base handler that fills notice templates with table rows for the "src_decision" entity.
 * getCustomTableData first checks that the template's entity is handled and that the data context
 * targets getCustomEntityKey, then calls handleEntryData, which subclasses override to load and
 * convert rows. A row is converted either generically through convertRowData(DynamicObject), which
 * keys every property of the query entity, or through the template-driven convertRowData, which
 * resolves only the {...} placeholders that getProSet finds. getCustomEntityKey,
 * getQueryDataEntityKey and getQfilter throw KDBizException unless a subclass overrides them.
 */
package kd.scm.src.common.notice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.message.IPdsNoticeSupCustomDataHandle;
import kd.scm.pds.common.noticetpl.IPdsNoticeCustomDataHandle;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.PdsNoticeTplUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class SrcCustomDataHandle implements IPdsNoticeSupCustomDataHandle, IPdsNoticeCustomDataHandle{

    private static final long serialVersionUID = 1L;

    /**
     * Header data is always an empty map here.
     */
    @Override
    public Map<String, String> getCustomHeadData(PdsNoticeCustomDataContext dataContext) {
        Map<String, String> customData = new HashMap<String, String>(8);
        return customData;
    }

    @Override
    public List<Map<String, String>> getCustomTableData(PdsNoticeCustomDataContext dataContext) {
        List<Map<String, String>> customTableData = new ArrayList<Map<String, String>>();
        String entityKey = dataContext.getNoticeTplContext().getEntityKey();
        Set<String> handleEntityKeySet = getHandleEntityKeySet();
        // Both checks must pass: the template's entity must be in the handled set, and the data
        // context's entity key must equal getCustomEntityKey. Otherwise the returned list is
        // empty.
        if (handleEntityKeySet.contains(entityKey)) {
            if (getCustomEntityKey().equals(dataContext.getEntityKey())) {
                handleEntryData(dataContext, customTableData);
            }
        }
        return customTableData;
    }

    @Override
    public Set<String> getHandleEntityKeySet() {
        Set<String> handleEntityKeySet = new HashSet<>();
        handleEntityKeySet.add("src_decision");
        return handleEntityKeySet;
    }

    /**
     * Empty hook. Subclasses override it to append one map per loaded row to customTableData.
     */
    public void handleEntryData(PdsNoticeCustomDataContext dataContext, List<Map<String, String>> customTableData) {

    }

    public QFilter getQfilter(PdsNoticeCustomDataContext dataContext, DynamicObject supObj) {
        throw new KDBizException("please set Qfilter");
    }

    /**
     * Joins the cached property set with commas in the set's iteration order, so a set holding a
     * and b gives "a,b" or "b,a"; an empty set gives an empty string.
     */
    public String getSelectFields(PdsNoticeCustomDataContext dataContext) {
        StringBuilder selectFieldsSb = new StringBuilder();
        Set<String> pros = getSelectProSet();
        for (String pro : pros) {
            if (selectFieldsSb.length() > 0) {
                selectFieldsSb.append(",").append(pro);
            } else {
                selectFieldsSb.append(pro);
            }

        }
        return selectFieldsSb.toString();
    }

    /**
     * Each key is customEntity$entry.property, e.g. "src_purlist_stand$entryentity.x" for property
     * x in the purchase-list subclass. Values pass through getVal with no format, then
     * String.valueOf, so a null value becomes "null".
     */
    public Map<String, String> convertRowData(DynamicObject col) {
        Map<String, String> customData = new HashMap<String, String>(8);
        Set<String> pros = getSelectProSet();
        for (String pro : pros) {
            StringBuilder customKey = new StringBuilder();
            customKey.append(getCustomEntityKey()).append("$").append(getCutomEntryKey()).append(".").append(pro);
            Object proVal = getVal(col, col.get(pro), pro, null);
            customData.put(customKey.toString(), String.valueOf(proVal));
        }
        return customData;
    }

    /**
     * Filled on the first getSelectProSet call and reused for the lifetime of the instance.
     */
    private Set<String> proSet = null;

    public Set<String> getSelectProSet() {
        if (null == proSet) {
            proSet = PdsMetadataUtil.getAllProSet(getQueryDataEntityKey(), true, true);
        }
        return proSet;
    }

    public String getCustomEntityKey() {
        throw new KDBizException("please set CustomEntityKey");
    }

    public String getQueryDataEntityKey() {
        throw new KDBizException("please set QueryDataEntityKey");
    }

    public String getCutomEntryKey() {
        return "entryentity";
    }

    /**
     * Per-field formatting hook; the base delegates to PdsNoticeTplUtil.getVal and ignores pro.
     */
    public Object getVal(DynamicObject obj, Object attribute, String pro, String fieldFormat) {
        return PdsNoticeTplUtil.getVal(obj, attribute, fieldFormat);
    }

    /**
     * Collects every {...} token with its braces, e.g. "x {a$b} y {a$c,f}" yields {a$b} and
     * {a$c,f}. Duplicates collapse in the set, and a blank template yields an empty set.
     */
    public Set<String> getProSet(String contentTpl) {
        Set<String> proSet = new HashSet<String>(8);
        if (StringUtils.isBlank(contentTpl)) {
            return proSet;
        }
        String regex = "\\{[^}]*\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(contentTpl);
        while (m.find()) {
            String g = m.group();
            proSet.add(g);
        }
        return proSet;
    }

    /**
     * Template-driven conversion that keys results by the placeholder text without braces. Only
     * tokens shaped entity$field[,format] whose entity equals getCustomEntityKey are kept; each
     * value is resolved, formatted and HTML-escaped.
     */
    public Map<String, String> convertRowData(PdsNoticeCustomDataContext dataContext, DynamicObject col,
            Set<String> proSet, boolean isEntry) {
        Map<String, String> customData = new HashMap<String, String>(8);
        PdsNoticeTplContext context = dataContext.getNoticeTplContext();
        DynamicObject billObj = context.getBillObj();
        StringBuilder entryReplaceKey = new StringBuilder();
        DynamicObject getValObj = col;
        String currEntityKey = getCustomEntityKey();
        if (isEntry) {
            entryReplaceKey.append("entryentity").append(".");
        }
        for (String pro : proSet) {
            getValObj = col;
            // Assumes a brace at each end of the token, as getProSet produces.
            String fieldContext = pro.substring(1, pro.length() - 1);
            String realPro = fieldContext;
            String target = null;
            Object attribute = null;
            String fieldFormat = null;
            String entityKey = null;
            try {
                String[] tdProText = fieldContext.split("\\$");
                // Tokens without a $ are skipped entirely.
                if (tdProText.length > 1) {
                    entityKey = tdProText[0];
                    if (!entityKey.equals(currEntityKey)) {
                        continue;
                    }
                    fieldContext = tdProText[1];
                    // For "e$x,f", target is x and format is f; text after a second comma is
                    // dropped.
                    if (fieldContext.indexOf(',') != -1) {
                        String[] fields = fieldContext.split("\\,");
                        target = fields[0];
                        fieldFormat = fields[1];
                    } else {
                        target = fieldContext;
                    }
                    if (isEntry) {
                        // In entry mode, a target written as "entryentity.x" is read as x from the
                        // row; any other target is read from the parent of the bill object.
                        if (target.contains(entryReplaceKey.toString())) {
                            target = target.replaceFirst(entryReplaceKey.toString(), "");
                        } else {
                            getValObj = (DynamicObject) billObj.getParent();
                        }
                    }
                    // A dotted target reads one level into a referenced object. A null reference
                    // leaves the attribute null, and parts after the second are ignored.
                    if (target.indexOf('.') != -1) {
                        String[] subTarget = target.split("\\.");
                        DynamicObject obj = getValObj.getDynamicObject(subTarget[0]);
                        if (obj != null) {
                            attribute = obj.get(subTarget[1]);
                        }
                    } else {
                        attribute = getValObj.get(target);
                        DynamicProperty property = getValObj.getDynamicObjectType().getProperty(target);
                        // Combo values are replaced by the text getItemByName returns for the
                        // stored value, when that text is non-empty.
                        if (null != property && property instanceof ComboProp) {
                            ComboProp comboPro = (ComboProp) property;
                            String comboName = comboPro.getItemByName(String.valueOf(attribute));
                            if (StringUtils.isNotEmpty(comboName)) {
                                attribute = comboName;
                            }
                        }
                    }

                    attribute = getVal(getValObj, attribute, target, fieldFormat);
                    // Null becomes an empty string, and every other value is HTML-escaped before
                    // it enters the map.
                    attribute =
                            null == attribute ? "" : StringEscapeUtils.escapeHtml(String.valueOf(attribute));
                    customData.put(realPro, String.valueOf(attribute));
                }
            } catch (Exception e) {
                BizLog.log("###PdsNoticeContentHandle {" + realPro + "} excption:" + e.getMessage());
            }
        }
        return customData;
    }

}
