/*
 * Implementations run one purchase-list push against one mutable SrcBotpContext.
 */
package kd.scm.src.common.srcbotp;

/**
 * 生成采购清单：pushes the source rows of one project into one of its purchase lists.
 */
public interface IPurlistBotp {

	void execute(SrcBotpContext context);
}
