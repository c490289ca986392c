/*
 * Totals the local amount and local tax amount of the latest negotiation round and saves them on
 * that round's negotiation bill. process runs calcSumAmtNeg only while its class-name flag is
 * absent from the shared custom map, so this happens once per global context. calcSumAmtNeg
 * locates the bill, and calcCurrSumAmount sums and saves.
 */
package kd.scm.src.common.calc.total;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.util.SrcNegotiateUtil;

/**
 * 计算谈判单当轮总价合计
 */
public class SrcTotalCalcSumAmtNeg implements ISrcTotalProcess {
	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(SrcCalcContext context) {
		if (null == context.getGlobalContext().getCustomMap().get(SrcTotalCalcSumAmtNeg.class.getSimpleName())) {
			calcSumAmtNeg(context);
			context.getGlobalContext().getCustomMap().put(SrcTotalCalcSumAmtNeg.class.getSimpleName(), true);
		}
	}
	
	public void calcSumAmtNeg(SrcCalcContext context) {
		DynamicObject[] purlistObjs = context.getPurlistObjs();
		if (purlistObjs == null || purlistObjs.length == 0) {
			return;
		}
		
		// 取最新谈判轮次的数据
		DynamicObject row = SrcNegotiateUtil.getLastTurnsNegBill(purlistObjs);
		
		// The bill is matched by project and by the turns value of the row SrcNegotiateUtil
		// returns. When no bill matches, nothing is computed or saved.
		QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getProjectObj()));
		qfilter.and("turns", "=", row.getString("turns"));
		DynamicObject negBillObj = QueryServiceHelper.queryOne("src_negotiatebill", "id", qfilter.toArray());
		if (null == negBillObj) {
			return;
		}
		
		// 当轮次谈判总价金额以及总价税额
		this.calcCurrSumAmount(BusinessDataServiceHelper.loadSingle(negBillObj.getLong("id"), "src_negotiatebill"));
	}
	
	/**
	 * 计算谈判轮次总价金额、总价税额并保存谈判单
	 */
	public void calcCurrSumAmount(DynamicObject billObj) {
		Map<String, BigDecimal> valueMap = new HashMap<>(2);
		valueMap.put("locamount", BigDecimal.ZERO);	//总价金额
		valueMap.put("loctaxamount", BigDecimal.ZERO);
		// Both totals start at zero. Negotiation type "2" passes false to the summing helper, and
		// every other type passes true.
		if ("2".equals(billObj.getString("negotiatetype"))) {
			PdsPurlistUtils.calcNegCurrTurnsSumValue(valueMap, billObj, false);
		} else {
			PdsPurlistUtils.calcNegCurrTurnsSumValue(valueMap, billObj, true);
		}
		// 更新单据合计值
		PdsPurlistUtils.updateBillSumValue(valueMap, billObj);
		// 保存单据
		PdsCommonUtils.saveDynamicObjects(billObj);
	}
}
