// Stand-in for the shared sourcing module's extension-filter context: the page, the project, the
// filter that the filter plug-ins build together, and their parameters.
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class ExtFilterContext {

    private IFormView view;

    private DynamicObject projectObj;

    private DynamicObject billObj;

    private QFilter qfilter;

    private StringBuilder description;

    private String orderBy;

    private String baseDataType;

    private final Map<String, Object> paramMap = new HashMap<>();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public QFilter getQfilter() {
        return qfilter;
    }

    public void setQfilter(QFilter qfilter) {
        this.qfilter = qfilter;
    }

    public void setDescription(StringBuilder description) {
        this.description = description;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
