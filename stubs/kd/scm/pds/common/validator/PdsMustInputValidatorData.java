// Stand-in for the shared sourcing module's required-field check context: the bill, the component
// configuration (pds_compconfig id) that names the required fields, and a parameter cache.
package kd.scm.pds.common.validator;

import java.util.Map;

public class PdsMustInputValidatorData extends SrcValidatorData {

    private Object compConfigId;

    private Map<String, Object> paramMap;

    public Object getCompConfigId() {
        return compConfigId;
    }

    public void setCompConfigId(Object compConfigId) {
        this.compConfigId = compConfigId;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
