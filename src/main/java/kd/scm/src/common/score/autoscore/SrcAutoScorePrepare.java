/*
 * Lets the index's own plugin supply scoring data when the context holds no usable value. It loads
 * the index object and its plugin through SrcScoreHelper and, if a plugin is found, passes the
 * same context to it.
 */
package kd.scm.src.common.score.autoscore;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreHelper;

/**
 * 评分：自动评分的准备，插件调用
 *
 */
public class SrcAutoScorePrepare implements ISrcAutoScore{

    private static final long serialVersionUID = 1L;

    /**
     * 准备插件里自动评分数据
     */
    @Override
    public void process(SrcScoreContext context) {
        prepareScoreData(context);
    }

    /**
     * 准备插件里自动评分数据，仅在尚无文本值且数值为空或不大于0时执行
     *
     * @param context
     */
    protected void prepareScoreData(SrcScoreContext context) {
        // The plugin runs only when the text is blank and the number is null or not above zero.
        // For example, 0 or -5 still triggers it, while 3.5 or the text "A" skips it.
        if ((!StringUtils.isNotBlank(context.getTxtValue()))
                && ((null == context.getNumValue()) || (context.getNumValue().compareTo(BigDecimal.ZERO) <= 0))) {
            SrcScoreHelper.getIndexObj(context);
            SrcScoreHelper.getIndexPlugin(context);
            // When no plugin is found for the index, the context is left as it was.
            if (context.getIndexPlugin() != null) {
                context.getIndexPlugin().process(context);
            }
        }
    }
}
