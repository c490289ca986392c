/*
 * Copies ranks from the bill's entry rows to the tender supplier records of its linked project.
 * All supplier records whose billid equals the primary key of projectf7 are loaded. Entries are
 * then keyed by srcentryid, and each supplier record whose id has an entry gets that entry's rank
 * through SrcBidOpenUtils.updateRank. The bill's pentitykey and isnoderank values go along with
 * the rank. Only matched records are saved, and the method returns early if either side is empty.
 */
package kd.scm.src.common.bidopen.bidopencomm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;

/**
 * @Description 保存供应商中的排名数据
 */
public class SrcBidOpenSaveSupOpenData implements IExtendPlugin {
	private static final long serialVersionUID = 1L;
	public void saveSupOpenData(DynamicObject billObj) {
		DynamicObject[] rows = getTenderSupplierRows(billObj);
		if (rows.length == 0) {
			return;
		}
		Map<Long, DynamicObject> entryMap = getCompEntryMap(billObj);
		if (CollectionUtils.isEmpty(entryMap)) {
			return;
		}
		boolean isNodeRank=billObj.getBoolean("isnoderank");
		// Sized to the entry count, since at most one supplier record matches each entry key.
		List<DynamicObject> objList = new ArrayList<>(entryMap.size());
		String pentityKey=billObj.getString("pentitykey");
		for (DynamicObject row : rows) {
			// A supplier record's id is matched against the entries' srcentryid values.
			long billId = row.getLong("id");
			DynamicObject obj = entryMap.get(billId);
			if (null != obj) {
				SrcBidOpenUtils.updateRank(row,obj.getInt("rank"),pentityKey,isNodeRank);
				objList.add(row);
			}
		}
		// Supplier records with no matching entry are not added and are not saved.
		PdsCommonUtils.saveDynamicObjects(objList);
	}

	private Map<Long, DynamicObject> getCompEntryMap(DynamicObject billObj) {
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		// groupingBy followed by taking the first element keeps one entry per srcentryid; e.g. two
		// entries with srcentryid 9 and ranks 1 and 3 give rank 1.
		return rows.stream().collect(Collectors.groupingBy(e -> ((DynamicObject)e).getLong("srcentryid"), Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));
	}

	private DynamicObject[] getTenderSupplierRows(DynamicObject billObj) {
		QFilter qfilters = getProjectFilter(billObj);
		String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier", false);
		return BusinessDataServiceHelper.load("src_bidopensupplier", selectFields, qfilters.toArray());
	}

	private QFilter getProjectFilter(DynamicObject billObj) {
		// Filters by the primary key of the projectf7 reference, not by the bill's own id.
		return new QFilter("billid", QCP.equals, SrmCommonUtil.getPkValue(billObj.getDynamicObject("projectf7")));
	}
}
