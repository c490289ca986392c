// Stand-in for the shared sourcing module's supplier helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ParamUtil;

public class SupplierUtil {

    /** The invited bid-open supplier rows of a bill, of one package when packageId is not 0. */
    public static QFilter getValidInviteSupplierFilter(long billId, long packageId) {
        QFilter filter = new QFilter("billid", "=", billId);
        filter.and("isinvite", "=", "1");
        if (packageId != 0L) {
            filter.and("package", "=", packageId);
        }
        return filter;
    }

    /**
     * Adds, for each row of the entity that matches, the business partner of its supplier and the
     * supplier users named on it.
     */
    public static void getMsgUserIdsFromSupplier(String entityName, QFilter filter, Set<Long> bizPartnerIds,
                                                 Set<Long> specialSupUserIds) {
        for (DynamicObject row : BusinessDataServiceHelper.load(entityName, "supplier,supplieruser",
                filter.toArray())) {
            bizPartnerIds.add(BizPartnerUtil.getBizPartnerBySupplier(row.getLong("supplier.id")));
            for (DynamicObject user : row.getDynamicObjectCollection("supplieruser")) {
                specialSupUserIds.add(user.getLong("fbasedataid.id"));
            }
        }
    }

    /** The same for the invited bid-open suppliers of the source bill. */
    public static void getMsgUserIdsFromSupplier(long srcBillId, Set<Long> bizPartnerIds, Set<Long> specialSupUserIds) {
        getMsgUserIdsFromSupplier("src_bidopensupplier", getValidInviteSupplierFilter(srcBillId, 0L), bizPartnerIds,
                specialSupUserIds);
    }

    /** The supplier entity in use (for the bill, or none): the system parameter suppliertype, else bd_supplier. */
    public static String getSupType(DynamicObject billObj) {
        Object type = ParamUtil.getParamObj("", "suppliertype");
        return type == null ? "bd_supplier" : type.toString();
    }

    /** "packageId_supplierId" of the bill's rows of the entity, of one package or supplier when given. */
    public static Set<String> getPackageId_SupplierIdSet(long billId, long packageId, long supplierId, String entityName) {
        QFilter filter = new QFilter("billid", "=", billId);
        if (packageId > 0) {
            filter.and("package", "=", packageId);
        }
        if (supplierId > 0) {
            filter.and("supplier", "=", supplierId);
        }
        Set<String> keys = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "package.id,supplier.id", filter.toArray())) {
            keys.add(row.getLong("package.id") + "_" + row.getLong("supplier.id"));
        }
        return keys;
    }

    /** The business partner of the supplier, or null. */
    public static DynamicObject getBizPartner(Object supplierId, String supType) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supType);
        return supplier == null ? null : supplier.getDynamicObject("bizpartner");
    }

    /** The rows of the suppliers of the current user's business partners. */
    public static QFilter getRegistSupFilterByCurrUserId() {
        return new QFilter("supplier", "in", PdsCommonUtils.getSupplierByUserOfBizPartner());
    }

    /** The field that names a purchase-list row's supplier: supplier, whatever the supplier type. */
    public static String getSupProBySupType(String supType) {
        return "supplier";
    }

    /** Copies the supplier's purchase-agent flag (ispuragent) of its invitation to the bill. */
    public static void setIsPurAgent(DynamicObject billObj, long projectId, long supplierId) {
        DynamicObject invite = getInviteRow(projectId, supplierId);
        billObj.set("ispuragent", invite != null && invite.getBoolean("ispuragent"));
    }

    /** Copies the supplier users named on the supplier's invitation to the bill. */
    public static void setSupplierUser(DynamicObject billObj, long projectId, long supplierId) {
        DynamicObject invite = getInviteRow(projectId, supplierId);
        if (invite != null) {
            MultiBasedataUtils.setMultiBasedataForBillObj(billObj,
                    MultiBasedataUtils.getBasedataIdSet(invite, "supplieruser"), "supplieruser");
        }
    }

    private static DynamicObject getInviteRow(long projectId, long supplierId) {
        QFilter filter = new QFilter("billid", "=", projectId);
        filter.and("supplier", "=", supplierId);
        return BusinessDataServiceHelper.loadSingle("src_supplierinvite", "ispuragent,supplieruser", filter.toArray());
    }
}
