/*
 * Sets each entry row's isonline flag from the supplier's online status. isOnline collects the
 * distinct supplier ids of the rows and asks PdsVieHelper once per supplier. It then writes true
 * or false on every row that has a supplier.
 */
package kd.scm.src.common.vie;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.scm.pds.common.vie.PdsVieContext;
import kd.scm.pds.common.vie.PdsVieHelper;

public class SrcVieCDByRefreshIsOnline implements ISrcVieCDByRefresh {
  private static final long serialVersionUID = 1L;

  public SrcVieCDByRefreshIsOnline() {
  }

  public void process(PdsVieContext context) {
    isOnline(context);
  }

  public void isOnline(PdsVieContext context) {
    AbstractFormDataModel model = (AbstractFormDataModel) context.getView().getModel();
    // Using a set means a supplier that appears on several rows is queried only once.
    Set<Long> supplierIdSet = new HashSet<>(8);
    int rowCount = model.getEntryRowCount("entryentity");
    for (int index = 0; index < rowCount; index++) {
      Object supplier = model.getValue("supplier", index);
      if (null != supplier && supplier instanceof DynamicObject) {
        long supplierId = ((DynamicObject) supplier).getLong("id");
        supplierIdSet.add(supplierId);
      }
    }
    Set<Long> onLineSupIdSet = new HashSet<>(8);
    for (Long supId : supplierIdSet) {
      // setSupplierId overwrites the context's supplier id on each pass, leaving it at the last
      // supplier queried.
      context.setSupplierId(supId);
      String[] status = PdsVieHelper.getSupplierOnlineStatus(context);
      // Any first status element other than "0" counts as online, including null.
      if (!"0".equals(status[0]))
        onLineSupIdSet.add(supId);
    }

    for (int index = 0; index < rowCount; index++) {
      Object supplier = model.getValue("supplier", index);
      // Rows without a supplier keep their existing isonline value.
      if (null != supplier && supplier instanceof DynamicObject) {
        long supplierId = ((DynamicObject) supplier).getLong("id");
        if (onLineSupIdSet.contains(supplierId)) {
          model.setValue("isonline", Boolean.valueOf(true), index);
        } else {
          model.setValue("isonline", Boolean.valueOf(false), index);
        }
      }
    }
  }
}
