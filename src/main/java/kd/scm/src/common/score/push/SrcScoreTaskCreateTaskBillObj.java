/*
 * Creates the score-task header without its sub-entries, as either an expert evaluation task or a
 * normal score task, from the tender supplier and config held in the context. It fills in the
 * number, links, statuses, creator and scorers. It then computes the item score total and minimum
 * score from the scheme entries and the context weight. After a primary key is assigned, the id
 * and object are stored back in the context for later steps such as the scorer sub-entry step. It
 * may also change the context's package id, which later steps read too.
 */
package kd.scm.src.common.score.push;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreTaskContext;

/**
 * 生成打分任务单据<br>
 * 生成打分任务单据,本身处理不包括子分录。</br>
 * 
 */
public class SrcScoreTaskCreateTaskBillObj implements ISrcScoreTaskPush {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreTaskContext pushTaskCtx) {
        createScoreTaskBillObj(pushTaskCtx);
    }

    protected void createScoreTaskBillObj(SrcScoreTaskContext pushTaskCtx) {

        // The tender supplier's type and supplier id are copied to the task unchanged.
        DynamicObject tenderSupplier = pushTaskCtx.getTenderSupplier();
        String supplierType = tenderSupplier.getString("suppliertype");
        long supplierId = SrmCommonUtil.getPkValue(tenderSupplier.getDynamicObject("supplier"));
        // 生成打分任务单据
        String entityName = "";
        // The expert-evaluation flag picks the entity, and with it the coding rule used for the
        // bill number.
        if (pushTaskCtx.isExpertEvaluate()) {
            entityName = "src_evaluatetask";
        } else {
            entityName = "src_scoretask";
        }
        DynamicObject scoreTaskObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        // 打分任务生成编号规则
        pushTaskCtx.addScoreTaskBillNum();
        String billNo = CodeRuleServiceHelper.getNumber(entityName, scoreTaskObj, null);
        scoreTaskObj.set("billno", billNo);
        scoreTaskObj.set("project", pushTaskCtx.getProjectId());

        // 管理类型不为2时，包件取投标供应商的包件
        if (!"2".equals(pushTaskCtx.getManageType())) {
            pushTaskCtx.setPackageId(tenderSupplier.getLong("package.id"));
        }

        scoreTaskObj.set("package", pushTaskCtx.getPackageId());
        scoreTaskObj.set("purlist", pushTaskCtx.getPurlistId());
        scoreTaskObj.set("indextype", pushTaskCtx.getIndextypeId());
        // 设置评分维度的基础类型
        setBaseType(pushTaskCtx, scoreTaskObj);
        scoreTaskObj.set("suppliertype", supplierType);
        scoreTaskObj.set("supplier", supplierId);
        scoreTaskObj.set("billdate", TimeServiceHelper.now());
        // Publish leaves the confirmation statuses at saved and sets the business status by
        // whether aptitude opening is on; any other operation marks it executed.
        if ("publish".equals(pushTaskCtx.getOperateKey())) {
            scoreTaskObj.set("cfmstatus", BillStatusEnum.SAVE.getVal());
            scoreTaskObj.set("cfmstatus_pur", BillStatusEnum.SAVE.getVal());
            scoreTaskObj.set("cfmstatus_sup", BillStatusEnum.SAVE.getVal());
            scoreTaskObj.set("isaptitudereply", "0");
            if (pushTaskCtx.isAptOpen()) {
                scoreTaskObj.set("bizstatus", "B");// 已执行
            } else {
                scoreTaskObj.set("bizstatus", "A");// 未执行
            }
        } else {
            scoreTaskObj.set("bizstatus", "B");// 已执行
        }
        // Bill status is C for every operation.
        scoreTaskObj.set("billstatus", "C");
        // Expert evaluation bills supply their creator; other bills supply the project creator
        // plus cloned scorers and the agent.
        if ("src_expertevaluate".equals(pushTaskCtx.getBillObj().getDataEntityType().getName())) {
            scoreTaskObj.set("creator", pushTaskCtx.getBillObj().getLong("creator.id"));// 创建人
        } else {
            scoreTaskObj.set("creator", pushTaskCtx.getBillObj().getLong("projectcreator.id"));// 创建人
            scoreTaskObj.set("scorers", PdsCommonUtils.cloneCols(pushTaskCtx.getConfigObj(), "scorer"));
            scoreTaskObj.set("agents", pushTaskCtx.getConfigObj().getLong("agent.id"));// 经办
        }
        scoreTaskObj.set("createtime", TimeServiceHelper.now());
        scoreTaskObj.set("org", pushTaskCtx.getBillObj().getLong("org.id"));
        scoreTaskObj.set("scoretype", pushTaskCtx.getScoreType());// 评分类别
        scoreTaskObj.set("scheme", pushTaskCtx.getSchemeObj());// 评分标准
        // 资审时优先取配置的总分，否则取评分标准的总分
        if(pushTaskCtx.isAptitudeAudit() || pushTaskCtx.isAptitudeAudit2()) {// 资审
        	BigDecimal sumScore=pushTaskCtx.getConfigObj().getBigDecimal("sumscore");
        	if(sumScore.compareTo(BigDecimal.ZERO)>0) {
        		scoreTaskObj.set("minvalue", sumScore);// 评标总分
        	}else {
        		scoreTaskObj.set("minvalue", pushTaskCtx.getSchemeObj().getBigDecimal("sumscore"));// 评标总分
        	}
        }else {
            scoreTaskObj.set("minvalue", pushTaskCtx.getSchemeObj().getBigDecimal("sumscore"));// 评标总分
        }
        // 是否资审标识
        scoreTaskObj.set("isaptitude", pushTaskCtx.isAptitudeAudit());        // 是否资审
        scoreTaskObj.set("isaptitude2", pushTaskCtx.isAptitudeAudit2());      // 是否资审2
        // 评分方案分录id
        scoreTaskObj.set("srcentryid", pushTaskCtx.getConfigObj().getPkValue());

        BigDecimal indexscoreSum = BigDecimal.ZERO;

        String scoreMethod = pushTaskCtx.getSchemeObj().getString("scoremethod");
        // By project with score type "2", only indexes of this task's index type are summed, each
        // scaled by weight/100. For example, score 20 at weight 50 gives 10.000000. Each
        // product is rounded half up to six decimal places.
        if (pushTaskCtx.isByProject() && "2".equals(pushTaskCtx.getScoreType())) {
            if (null != pushTaskCtx.getSchemeIndexs()) {
                // 累计参与该评分维度的指标分值
                for (DynamicObject si : pushTaskCtx.getSchemeIndexs()) {
                    if (si.getLong("indextype.id") == pushTaskCtx.getIndextypeId()) {
                        BigDecimal indexscore = si.getBigDecimal("score") == null ? BigDecimal.ZERO
                                : si.getBigDecimal("score");
                        BigDecimal maxIndexscore = indexscore
                                .multiply(pushTaskCtx.getWeight().divide(new BigDecimal("100")))
                                .setScale(6, RoundingMode.HALF_UP);
                        indexscoreSum = indexscoreSum.add(maxIndexscore);
                    }
                }
            }
        } else if ("3".equals(scoreMethod)) {
            // 评分方式为3时直接取权重
            indexscoreSum = pushTaskCtx.getWeight();
        } else if (pushTaskCtx.isBizScore()) {
			indexscoreSum = pushTaskCtx.getWeight();
		}
		else {
			// In this branch every scheme index counts, whatever its index type: scores 20 and 30
			// at weight 40 give 8.000000 + 12.000000 = 20.000000.
			if (null != pushTaskCtx.getSchemeIndexs()) {
				// 累计所有指标按权重折算后的分值
				for (DynamicObject si : pushTaskCtx.getSchemeIndexs()) {
					BigDecimal indexscore = si.getBigDecimal("score") == null ? BigDecimal.ZERO
							: si.getBigDecimal("score");
					BigDecimal maxIndexscore = indexscore
							.multiply(pushTaskCtx.getWeight().divide(new BigDecimal("100")))
							.setScale(6, RoundingMode.HALF_UP);
					indexscoreSum = indexscoreSum.add(maxIndexscore);
				}
			}
		}
        
        scoreTaskObj.set("billindexscore", indexscoreSum);//根据权重、本身分值，重新计算

        // Only expert evaluation tasks carry a grade scheme.
        if (pushTaskCtx.isExpertEvaluate()) {
            scoreTaskObj.set("gradescheme", pushTaskCtx.getConfigObj().getLong("gradescheme.id"));
        }
        // On publish, tender suppliers other than enrollment records pass their special-purchase
        // flag to the task.
        if("publish".equals(pushTaskCtx.getOperateKey()) && !"src_enrollsupplier".equals(tenderSupplier.getDataEntityType().getName())) {
        	scoreTaskObj.set("ispuraptitude", tenderSupplier.get("ispuraptitude"));// 专项采购要求
        }

        // Runs last, so for project-level scoring its minimum replaces the value set earlier.
        resetMinValue(pushTaskCtx, scoreTaskObj);
        // Assigning a primary key now gives the id that is cached below.
        ORM.create().setPrimaryKey(scoreTaskObj);

        // 缓存打分任务单据，并设置主键
        pushTaskCtx.setScoretaskId(PdsCommonUtils.object2Long(scoreTaskObj.getPkValue()));
        pushTaskCtx.setScoreTaskObj(scoreTaskObj);
    }

    /**
     * For project-level scoring with scheme indexes, minvalue becomes the scheme total times the
     * weighted index sum over 100, so total 100 and a weighted sum of 30 give 30.000000. Entries
     * of other index types are skipped.
     */
    private void resetMinValue(SrcScoreTaskContext pushTaskCtx, DynamicObject scoreTaskObj) {
        if(pushTaskCtx.isByProject() && null!=pushTaskCtx.getSchemeIndexs()) {
            BigDecimal indexscoreSum = BigDecimal.ZERO;
            //累计参与该评分维度的指标分值
            
            for (DynamicObject si:pushTaskCtx.getSchemeIndexs()) {
                if(si.getLong("indextype.id")==pushTaskCtx.getIndextypeId()) {
                    BigDecimal indexscore = si.getBigDecimal("score") == null ? BigDecimal.ZERO : si.getBigDecimal("score");
                    BigDecimal maxIndexscore = indexscore.multiply(pushTaskCtx.getWeight().divide(new BigDecimal("100"))).setScale(6, RoundingMode.HALF_UP);
                    indexscoreSum = indexscoreSum.add(maxIndexscore);
                }
            }
            BigDecimal minValue= pushTaskCtx.getSchemeObj().getBigDecimal("sumscore").multiply(indexscoreSum.divide(new BigDecimal("100"))).setScale(6, RoundingMode.HALF_UP);
            scoreTaskObj.set("minvalue", minValue);//满足最低分
        }
    }
    
    /**
     * 设置基础类型<br>
     * 
     * @param pushTaskCtx
     * @param scoreTaskObj
     */
    public void setBaseType(SrcScoreTaskContext pushTaskCtx, DynamicObject scoreTaskObj){
        // The base-type map is reloaded through the facade when it is null, empty or lacks this
        // task's index type; if the type is still missing after that, basetype is set to null.
        if(null==pushTaskCtx.getBaseTypeMap() || pushTaskCtx.getBaseTypeMap().size()==0 || null==pushTaskCtx.getBaseTypeMap().get(pushTaskCtx.getIndextypeId())) {
            // 缓存所有评分维度参数到上下文中
            SrcScoreTaskFacade.getBaseTypeMap(pushTaskCtx);
        }
        DynamicObject indexClassObj = (DynamicObject)pushTaskCtx.getBaseTypeMap().get(pushTaskCtx.getIndextypeId());
		if (null != indexClassObj) {
		    scoreTaskObj.set("basetype", indexClassObj.getString("basetype"));
        } else {
            scoreTaskObj.set("basetype", null);
        }
    }
    
}
