/*
 * Carries out a supplier-discard change. It takes the rows marked isdiscard in the change bill's
 * src_supplierinvalid component and sets entrystatus to the invalid project status on those
 * suppliers' rows. The purchase-list rows (src_purlistf7) are handled first, then the bid-document
 * rows (src_biddoctplf7). In a multi-package project, rows are matched by package as well as by
 * supplier. Last, handle deletes the project's src_bidassess_biz evaluation records and logs a
 * success message on the change bill.
 */
package kd.scm.src.common.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidChangeUtil;

/**
 * @Description 供应商废标数据业务接口实现类
 *              按标段废标采购清单/投标单据
 */
public class SrcSupplierInvalidPurlistBiddoc implements IDataHandleService {

    private static final long serialVersionUID = 8634249315457733232L;

    @Override
    public HandleResult handle(HandleEvent handleEvent) {
        String message = ResManager
                .loadKDString("供应商废标：按标段废标采购清单失败。", "SrcSupplierInvalidPurlistBiddoc_0", "scm-src-common");
        HandleResult result = new HandleResult();
        result.setSuccess(false);
        // 按标段废标采购清单
        invalidPurlistBiddoc(handleEvent.getObj(), "src_purlistf7");
        // 按标段废标投标列表
        invalidPurlistBiddoc(handleEvent.getObj(), "src_biddoctplf7");
        // 删除项目的评标数据
        deleteBidassess(handleEvent.getObj());
        result.setSuccess(true);
        message = ResManager
                .loadKDString("供应商废标：按标段废标邀请供应商成功。", "SrcSupplierInvalidPurlistBiddoc_1", "scm-src-common");
        result.setMessage(message);
        handleLog(handleEvent, message);
        return result;
    }

    /**
     * 按标段作废采购清单/投标单据
     * @param bidChangeObj 变更数据包
     * @param entityName 采购清单/投标单据
     */
    protected void invalidPurlistBiddoc(DynamicObject bidChangeObj, String entityName) {
        // 根据变更数据包，加载所有采购清单数据包
        long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
        // Decides below whether a discard row matches rows by supplier alone or by supplier and
        // package.
        Boolean ismultipackage = bidChangeObj.getDynamicObject("project").getBoolean("ismultipackage");
        // 提取供应商废标组件的供应商废标清单
        DynamicObject compDataObj = TemplateUtil.getCompData(bidChangeObj, "src_supplierinvalid");
        // 提取变更分录数据包结果集行
        DynamicObjectCollection rows = compDataObj.getDynamicObjectCollection("entryentity");
        // 提取废标供应商
        List<DynamicObject> discardList =
                (List)rows.stream().filter(e -> e.getBoolean("isdiscard")).collect(Collectors.toList());
        // A supplier discarded in several packages appears once in this set, which only narrows
        // the database load; the per-package matching happens in the loop below.
        Set<Long> supplierIds =
                discardList.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("supplier", "in", supplierIds);
        // 投标单据不修改项目创建的
        if ("src_biddoctplf7".equals(entityName)) {
            qfilter.and("compkey", "!=", "src_biddoc_src");
        }
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        // The loaded rows are edited in place and saved back as a batch at the end.
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load(entityName, selectFields, qfilter.toArray());
        // With no matching rows there is nothing to invalidate, so nothing is saved.
        if (null == purlistObjs || purlistObjs.length == 0) {
            return;
        }
        // 设置废标供应商采购清单
        List<DynamicObject> purlistList = new ArrayList<>(purlistObjs.length);
        // Each discard row picks its rows from the loaded set. Example: in a multi-package project
        // where supplier 7 is discarded for package 3 only, supplier 7's package 3 rows become
        // invalid and its package 4 rows keep their status. In a single-package project, all of
        // supplier 7's rows become invalid.
        for (DynamicObject row : discardList) {
            long supplierId = SrmCommonUtil.getPkValue(row.getDynamicObject("supplier"));
            long packageId = SrmCommonUtil.getPkValue(row.getDynamicObject("package"));
            List<DynamicObject> objs = null;
            if (ismultipackage) {
                objs = Arrays.stream(purlistObjs)
                    .filter(e -> e.getLong("supplier.id") == supplierId
                        && e.getLong("package.id") == packageId)
                    .collect(Collectors.toList());
            }else {
                objs = Arrays.stream(purlistObjs)
                        .filter(e -> e.getLong("supplier.id") == supplierId)
                        .collect(Collectors.toList());
            }
            // A discard row that matches no loaded rows is passed over.
            if(objs.size() == 0)
                continue;
            for (DynamicObject obj : objs) {
                // 设置状态为废标
                obj.set("entrystatus", ProjectStatusEnums.INVALID.getValue());
                // Only purchase-list rows go through PdsPurlistUtils; bid-document rows just get
                // the new status.
                if ("src_purlistf7".equals(entityName)) {
                    // 清空废标里面不需要的值
                    PdsPurlistUtils.clearDiscardedValue(obj);
                }
                purlistList.add(obj);
            }
        }
        // One save for all rows changed by every discard row.
        PdsCommonUtils.saveDynamicObjects(purlistList);
    }

    /**
     * Deletes every src_bidassess_biz record whose billid is the project id, so evaluation data
     * goes for the whole project, not only for the discarded suppliers.
     */
    protected void deleteBidassess(DynamicObject bidChangeObj) {
        long projectId = SrmCommonUtil.getPkValue(bidChangeObj.getDynamicObject("project"));
        QFilter qFilter = new QFilter("billid", "=", projectId);
        DeleteServiceHelper.delete("src_bidassess_biz", new QFilter[] {qFilter});
    }

    /**
     * Writes the message to the change bill's log through SrcBidChangeUtil.
     */
    public void handleLog(HandleEvent handleEvent, String message) {
        DynamicObject bidChange = handleEvent.getObj();
        SrcBidChangeUtil.log(bidChange, message);
    }

}
