/*
 * Reuses the apply's parameter setup with src_demandf7two as the source bill, so demand rows are
 * converted into src_project.
 */
package kd.scm.src.common.pushproject;

import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 寻源需求下推项目BOTP参数：the rows of the demand details (src_demandf7two) are pushed into projects.
 */
public class SrcDemandInitBotpParam extends SrcApplyInitBotpParam {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        initBotpParam(context, "src_demandf7two");
    }
}
