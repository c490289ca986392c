/*
 * Builds the filter that selects which procurement-list rows take part in the total calculation
 * and stores it on the context.
 */
package kd.scm.src.common.calc.total;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;

import org.apache.commons.lang3.StringUtils;

public class SrcTotalGetQFilter implements ISrcTotalPrepare {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcCalcContext context) {

        List<Long> billIds = new ArrayList<>();
        billIds.add(context.getBillId());
        // For src_decision_sum, the id list seeded with the current bill id is handed to
        // SrcCalcHelper.getAllProjectIds to widen the project scope.
        if (StringUtils.equals(context.getEntityName(), "src_decision_sum")) {
            SrcCalcHelper.getAllProjectIds(billIds);
        }
        Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        // Result codes come from a comma-separated parameter, with a fixed default when unset.
        // Empty pieces are dropped, so ",1,2,5," yields 1, 2 and 5.
        String orderRatio = String.valueOf(orderRatioObj == null ? ",1,2,5," : orderRatioObj);
        List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        // 判标过滤符合条件的采购清单
        QFilter purlistFilter = new QFilter("project.id", "in", billIds).and("isdiscarded", "=", "0")
                .and("entrystatus", "in",
                        Arrays.asList(ProjectStatusEnums.OPENED.getValue(), ProjectStatusEnums.DECIDED.getValue(),
                                ProjectStatusEnums.SIGNED.getValue()))
                .and("result", "in", orderRatioIndex);
        // Rows must also be undiscarded, in opened, decided or signed status, and not business
        // items.
        purlistFilter.and("isbizitem", "=", "0"); // 业务行不参与计算

        BizLog.log("###SrcTotalGetQFilter filter:" + purlistFilter.toSerializedString());
        context.setPurlistFilter(purlistFilter);
    }
}
