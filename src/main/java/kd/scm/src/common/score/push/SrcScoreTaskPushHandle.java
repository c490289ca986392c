/*
 * Pushes score tasks by pairing each selected package id with each configuration row that the init
 * step placed in the context. Rows are skipped when their package is invalid or differs from the
 * current one, when the facade's checks fail, or when no suppliers are found. For each remaining
 * row it creates score-task bills and moves the per-row results into the context's accumulated
 * lists. It may also mark the row as processing. A log is built throughout, and the context is
 * marked failed only when nothing was pushed.
 */
package kd.scm.src.common.score.push;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.score.SrcScoreTaskContext;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * <pre>
 * 	推送打分人处理器，处理标段
 * </pre>
 * @see kd.scm.src.common.score.push.ISrcScoreTaskPush
 */
public class SrcScoreTaskPushHandle implements ISrcScoreTaskPush {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(SrcScoreTaskContext context) {
		pushScoreTask(context);
	}
	
	/**
	 * 推送打分人处理器，处理标段
	 * @param context
	 */
	protected void pushScoreTask(SrcScoreTaskContext context) {
		StringBuilder logInfo = new StringBuilder();
		boolean isPushScore = false;
		Set<Long> validPackageIds = new HashSet<>();
		// Package control is off for expert evaluation, source class C011402, and aptitude audits
		// with supplier type 1 or 2.
		boolean isNeedPackageControl = isNeedPackageControl(context);
		if (isNeedPackageControl) {
			validPackageIds = SrcPurListUtil.getValidPackageIds(context.getProjectId());
			logInfo.append(ResManager.loadKDString("采购清单中有效标段：", "SrcScoreTaskPushHandle_1", "scm-src-common", new Object[0]))
				.append(validPackageIds).append("\n");
		}
		logInfo.append(ResManager.loadKDString("当前选中的所有标段：", "SrcScoreTaskPushHandle_2", "scm-src-common", new Object[0]))
			.append(context.getSelectPackageIds()).append("\n");
		Set<String> logInfoPkg = new HashSet<>(context.getSelectPackageIds().size());
		for (Long l: context.getSelectPackageIds()) {
			long packageId = l;
			long currentPackageId = packageId;
			context.setPackageId(packageId);
			// Each string in logInfoPkg pairs a package (and a configuration package) with a step
			// tag, 1 to 6, so each message is logged once per pair. For example, "5_7_3" notes
			// only once that configuration package 7 is invalid while package 5 is processed.
			if (logInfoPkg.add(PdsCommonUtils.buildString(currentPackageId, "_", "1"))) {
				logInfo.append("\n")
					.append(ResManager.loadKDString("当前待处理的标段：", "SrcScoreTaskPushHandle_3", "scm-src-common", new Object[0]))
					.append(packageId)
					.append("。").append("\n");
			}
			// 评标设置控制
			for (DynamicObject configObj : context.getConfigObjs()) {
				// 标段id
				long cfgPackageId = SrmCommonUtil.getPkValue(configObj.getDynamicObject("package"));
				if (logInfoPkg.add(PdsCommonUtils.buildString(currentPackageId, "_", cfgPackageId, "_", "2"))) {
					logInfo.append(ResManager.loadKDString("当前评标设置的标段：", "SrcScoreTaskPushHandle_4", "scm-src-common", new Object[0]))
						.append(cfgPackageId)
						.append("。");
				}
				
				// A configuration row with package 0 applies to every selected package. A positive
				// package is skipped if package control is on and it is not a valid package, or if
				// it differs from the current package.
				if (isNeedPackageControl && cfgPackageId > 0L && !validPackageIds.contains(cfgPackageId)) {
					if (logInfoPkg.add(PdsCommonUtils.buildString(currentPackageId, "_", cfgPackageId, "_", "3"))) {
						logInfo.append(ResManager.loadKDString("当前评标设置的标段不是有效标段，不需要下达。", "SrcScoreTaskPushHandle_5", "scm-src-common", new Object[0]))
							.append("\n");
					}
					continue;
				} else if (cfgPackageId > 0L && cfgPackageId != currentPackageId) {
					if (logInfoPkg.add(PdsCommonUtils.buildString(currentPackageId, "_", cfgPackageId, "_", "4"))) {
						logInfo.append(ResManager.loadKDString("当前评标设置的标段不为空，且与当前待处理的标段不一致，不需要下达。", "SrcScoreTaskPushHandle_6", "scm-src-common", new Object[0]))
							.append("\n");
					}
					continue;
				}
				context.setConfigObj(configObj);
				// The flag is reset to true before getConfigParam so that a failure on an earlier
				// row does not carry over. getConfigParam may clear it and set the message that is
				// logged below.
				context.setPackageSucced(true);
				//评标设置数据校验
				SrcScoreTaskFacade.getConfigParam(context);
				// 必录数据是否设置
				if (!context.isPackageSucced()) {
					if (logInfoPkg.add(PdsCommonUtils.buildString(currentPackageId, "_", cfgPackageId, "_", "5"))) {
						logInfo.append(context.getMessage());
						logInfo.append(ResManager.loadKDString("当前待处理的标段不符合下达条件，不需要下达。", "SrcScoreTaskPushHandle_7", "scm-src-common", new Object[0]))
							.append("\n");
					}
					continue;
				}
				// 推送打分人
				if (null == context.getTenderSuppliers() || 0 == context.getTenderSuppliers().length) {
					if (logInfoPkg.add(PdsCommonUtils.buildString(currentPackageId, "_", cfgPackageId, "_", "6"))) {
						logInfo.append(ResManager.loadKDString("当前待下达的供应商为空，不需要下达。", "SrcScoreTaskPushHandle_8", "scm-src-common", new Object[0]))
							.append("\n");
					}
					continue;
				}
			
				// 创建打分任务单
				SrcScoreTaskFacade.createScoreTaskBill(context);
				
				// 准备打分任务数据
				context.getAllScoreTaskObjs().addAll(context.getScoreTaskObjs());
				context.setScoreTaskObjs(new ArrayList<>());
				context.getAllTecSumObjs().addAll(context.getTecSumObjs());
				context.setTecSumObjs(new ArrayList<>());
				
				String openType = context.isAptitudeAudit() ? "isaptopen" : "istecopen";
				// The row is marked processing for an aptitude audit, when per-supplier opening is
				// off, or when all suppliers of that package are opened under isaptopen or
				// istecopen.
				if (context.isAptitudeAudit() || !context.isOpenBySupplier() || SrcBidOpenFacade.isAllSupplierOpen(context.getProjectId(), cfgPackageId, openType)) {
					// 修改评标设置状态
					configObj.set("entrystatus", ProcessStatusEnums.PROCESSING.getValue());
				}
				isPushScore = true;
				
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("评标任务下达详情：\n", "SrcScoreTaskPushHandle_10", "scm-src-common", new Object[0]));
		sb.append(context.getMessage()).append("\n");
		sb.append(logInfo);
		context.setLogMessage(sb);
		// Failure is recorded only when no row was pushed and the context is not already marked
		// succeeded; the full log then replaces the message.
		if (!isPushScore && !context.isSucced()) {
			context.setSucced(false);
			context.setMessage(sb.toString());
		}
	}
	
	private boolean isNeedPackageControl(SrcScoreTaskContext context) {
		String entityName = context.getBillObj().getDataEntityType().getName();
		if ("src_expertevaluate".equals(entityName)) {
			return false;
		}
		// The property check avoids reading sourceclass on bill types that have no such field.
		if (null != context.getBillObj().getDynamicObjectType().getProperty("sourceclass")) {
			String sourceclass = context.getBillObj().getString("sourceclass.number");
			if ("C011402".equals(sourceclass)) {
				return false;
			}
		}
		// Aptitude audits return here, so the technical-open-before-publish check below applies
		// only to other bill types.
		if ("src_aptitudeaudit".equals(entityName) || "src_aptitudeaudit2".equals(entityName)) {
			String suppliertype = context.getBillObj().getString("suppliertype");
			if ("1".equals(suppliertype) || "2".equals(suppliertype)) {
				return false;
			}
			return true;
		}
		
		if (SrcBidOpenUtils.isOpenTecBeforePublish(context.getBillObj())) {
			return false;
		}
		return true;
	}
	
	
}
