/*
 * Blocks a bid-document change once the project has opened bids. After the shared check for the
 * "src_biddoc_chg" component passes, the project's openstatus is read, and a blank value or the
 * not-opened value lets the change through while any other value rejects it.
 */
package kd.scm.src.common.change;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.src.common.util.SrcBidChangeUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 招标文件变更验证service,
 * 1.项目开标状态为未开标
 *
 */
public class SrcBidDocChgBidOpenValidator implements IDataValidateService{

    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {
        ValidateResult result = SrcBidChangeUtil.commonValidate(validateEvent,"src_biddoc_chg");
        if(!result.isSuccess()) {
            return result;
        }
        // The project object comes from the shared check's result, so no separate lookup is
        // needed.
        String openStatus = result.getProjectObj().getString("openstatus");
        // A blank status counts as not opened, so a project with no opening status recorded can
        // still change its documents.
        if (StringUtils.isNotBlank(openStatus) && !BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)){
            return getUnSuccedResult(result,ResManager.loadKDString("该项目已开标，不允许变更招标文件。","SrcBidDocChgBidOpenValidator_0","scm-src-common",new Object[0]));
        }
        return result;
    }

}
