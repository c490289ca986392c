/*
 * Inherits the whole push unchanged, so the reset and the push run exactly as they do for apply
 * rows.
 */
package kd.scm.src.common.pushproject;

/**
 * 寻源需求下推项目：the same push as the apply's, on demand rows whose BOTP parameters are set.
 */
public class SrcDemandPushProjectHandler extends SrcApplyPushProjectHandler {

    private static final long serialVersionUID = 1L;
}
