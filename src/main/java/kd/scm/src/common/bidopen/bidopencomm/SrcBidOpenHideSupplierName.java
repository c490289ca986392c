/*
 * Reads the project's srctype, then sets the context's hideSupplierName from the
 * isHideSupplierName extension parameter of the pds_flowconfig record with that id. It passes
 * false and the project id as the remaining arguments and converts the value to boolean.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.bidopen.ISrcBidOpenHandler;
import kd.scm.src.common.bidopen.SrcBidOpenContext;

/**
 * 是否隐藏供应商名称：取项目寻源流程的参数 isHideSupplierName
 */
public class SrcBidOpenHideSupplierName implements ISrcBidOpenHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcBidOpenContext context) {
		DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "srctype",
				new QFilter[] { new QFilter("id", "=", context.getProjectId()) });
		// No project for the id leaves the flag as it was.
		if (null == projectObj) {
			return;
		}
		context.setHideSupplierName(ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", projectObj.getLong("srctype"), "isHideSupplierName", false, context.getProjectId())));
	}
}
