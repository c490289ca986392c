/*
 * After an operation on sourcing applications, reports the project bills already pushed from the
 * successful applications in the operation result message. When messages are shown, it also
 * refreshes the view and opens those projects. It first checks that at least one successful
 * application has the isproject value that matches the operation. It then looks up non-terminated
 * src_project rows whose srcapply field points at those applications.
 */
package kd.scm.src.common.pushproject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 寻源申请自动启动项目信息提示
 *
 *
 */
public class SrcApplyToProjectAfterTips implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        List<Object> pkIds = context.getAfterDoOperationEventArgs().getOperationResult().getSuccessPkIds();
        // Success ids arrive as plain objects and are turned into Long values through their string
        // form for the in filter.
        Set<Long> pkIdSet = pkIds.stream().map(e -> Long.valueOf(e.toString())).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", pkIdSet);
        // An audit operation looks for isproject 2; any other operation looks for isproject 1.
        if ("audit".equals(context.getAfterDoOperationEventArgs().getOperateKey())) {
            qfilter.and("isproject", "=", "2");
        } else {
            qfilter.and("isproject", "=", "1");
        }
        if (!QueryServiceHelper.exists("src_apply", qfilter.toArray())) {
            return;
        }
        QFilter proFilter = new QFilter("srcapply", "in", pkIdSet);
        proFilter.and("openstatus", "!=", BidOpenStatusEnums.TERMINATED.getValue());
        DynamicObjectCollection rows = QueryServiceHelper.query("src_project", "id,billno", proFilter.toArray());
        if (null != rows && rows.size() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("已自动下推项目启动，寻源项目编号：", "SrcApplyToProjectAfterTips_0", "scm-src-common", new Object[0]));
            for(DynamicObject row : rows){
                sb.append(row.getString("billno")).append(",");
            }
            // The trailing comma is cut, so bill numbers P1 and P2 end the message with P1,P2.
            context.getAfterDoOperationEventArgs().getOperationResult().setMessage(sb.toString().substring(0, sb.length() - 1));
            if (context.isShowMessage()) {
                context.getView().invokeOperation("refresh");
                // One project opens in edit mode; several projects open the project list.
                if (rows.size() == 1) {
                    OpenFormUtils.openBillPage(context.getView(), "src_project", rows.get(0).getLong("id"),
                                BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                } else {
                    OpenFormUtils.openListPage(context.getView(), "src_project", ShowType.MainNewTabPage, null, null,
                                null);
                }
            }
        }
    }
}
