/*
 * Saves the detail page's "entryentity" rows with the context's objects under src_scoreanalyse
 * through SrcScoreFacade, and saves nothing when that entry is absent.
 */
package kd.scm.src.common.score.analyse;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreFacade;

/**
 * @description 评标评分统计结果详情页-退回重评保存数据
 */
public class SrcReturnSaveData implements ISrcScoreReturnHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcScoreContext context) {
        DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("entryentity");
        if (null == rows) {
            return;
        }
        SrcScoreFacade.saveData(rows, context.getObjects(), "src_scoreanalyse");
    }
}
