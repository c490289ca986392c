// Stand-in for the shared sourcing module's supplier helpers: only what this project calls.
package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;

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

    /** The supplier entity of the bill (its suppliertype), else the system parameter suppliertype, else bd_supplier. */
    public static String getSupType(DynamicObject billObj) {
        String type = billObj == null ? "" : billObj.getString("suppliertype");
        if (!type.isEmpty()) {
            return type;
        }
        Object param = ParamUtil.getParamObj("", "suppliertype");
        return param == null ? "bd_supplier" : param.toString();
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

    /** The field of a purchase-list row that holds its supplier, whatever the supplier entity. */
    public static String getSupProBySupType(String supType) {
        return "supplier";
    }

    /** The rows whose supplier belongs to a business partner of which the current user is an enabled user. */
    public static QFilter getRegistSupFilterByCurrUserId() {
        QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("enable", "=", "1");
        Set<Long> partnerIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_supuser", "bizpartner", userFilter.toArray())) {
            partnerIds.add(row.getLong("bizpartner"));
        }
        Set<Long> supplierIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter("bizpartner", "in", partnerIds).toArray())) {
            supplierIds.add(row.getLong("id"));
        }
        return new QFilter("supplier", "in", supplierIds);
    }

    /** The business partner of the supplier, or null. */
    public static DynamicObject getBizPartner(String supplierId, String supType) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(PdsCommonUtils.object2Long(supplierId), supType);
        return supplier == null ? null : supplier.getDynamicObject("bizpartner");
    }

    /** Marks the bill as kept by the purchaser for the supplier when the current user is none of its users. */
    public static void setIsPurAgent(DynamicObject billObj, long projectId, long supplierId) {
        QFilter filter = new QFilter("bizpartner", "=", BizPartnerUtil.getBizPartnerBySupplier(supplierId));
        filter.and("user", "=", RequestContext.get().getCurrUserId());
        billObj.set("ispuragent", !QueryServiceHelper.exists("pur_supuser", filter.toArray()));
    }

    /** The bill's supplier user is the enabled administrator user of the supplier's business partner. */
    public static void setSupplierUser(DynamicObject billObj, long projectId, long supplierId) {
        QFilter filter = new QFilter("bizpartner", "=", BizPartnerUtil.getBizPartnerBySupplier(supplierId));
        filter.and("isadmin", "=", Boolean.TRUE).and("enable", "=", "1");
        DynamicObject admin = QueryServiceHelper.queryOne("pur_supuser", "id", filter.toArray());
        if (admin != null) {
            billObj.set("supplieruser", admin.getLong("id"));
        }
    }

    /** The business partner of the supplier, or null. */
    public static DynamicObject getBizPartner(Object supplierId, String supType) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supType);
        return supplier == null ? null : supplier.getDynamicObject("bizpartner");
    }

    /** The rows of the supplier entity with those ids, loaded whole. */
    public static DynamicObject[] reloadSupplierArray(String entityName, Set<Long> ids) {
        return BusinessDataServiceHelper.load(entityName, "id", new QFilter("id", "in", ids).toArray());
    }

    private static DynamicObject getInviteRow(long projectId, long supplierId) {
        QFilter filter = new QFilter("billid", "=", projectId);
        filter.and("supplier", "=", supplierId);
        return BusinessDataServiceHelper.loadSingle("src_supplierinvite", "ispuragent,supplieruser", filter.toArray());
    }

    /** Fills an invited-supplier row of the bill (billid) and package from the supplier's row and contacts. */
    public static void setInviteSupplierEntry(DynamicObject row, DynamicObject supplier, long billId, long packageId) {
        row.set("billid", billId);
        row.set("package", packageId);
        row.set("suppliertype", supplier.getDataEntityType().getName());
        row.set("supplier", supplier);
        row.set("supname", supplier.getString("name"));
        Map<String, String> linkMan = PdsLinkManFacade.getSupplierLinkMan(supplier);
        row.set("linkman", linkMan.get("linkman"));
        row.set("phone", linkMan.get("phone"));
        row.set("isinvite", "1");
    }
}
