// Stand-in for the shared sourcing module's notice-template run: the bill, its entity, the template
// row and the parameters of the run (e.g. supplier).
package kd.scm.pds.common.noticetpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsNoticeTplContext {

    private final String entityKey;

    private final DynamicObject billObj;

    private final DynamicObject noticeTpl;

    private final Map<String, Object> paramMap;

    public PdsNoticeTplContext(String entityKey, DynamicObject billObj, DynamicObject noticeTpl,
                               Map<String, Object> paramMap) {
        this.entityKey = entityKey;
        this.billObj = billObj;
        this.noticeTpl = noticeTpl;
        this.paramMap = paramMap;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public DynamicObject getNoticeTpl() {
        return noticeTpl;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
