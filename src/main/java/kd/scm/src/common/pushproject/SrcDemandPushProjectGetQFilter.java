/*
 * Applies the apply's eligibility filter to demand rows, reaching the header through the source
 * field instead of billid, e.g. source.billstatus.
 */
package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 需求池下推项目过滤条件：the same rule on the selected demand details (src_demandf7two), whose demand
 * is their source.
 */
public class SrcDemandPushProjectGetQFilter extends SrcApplyPushProjectGetQFilter {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        context.setQfilters(getQFilter(context, "source"));
    }
}
