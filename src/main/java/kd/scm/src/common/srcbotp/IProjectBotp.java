/*
 * Implementations run a whole project push against one mutable SrcBotpContext.
 */
package kd.scm.src.common.srcbotp;

/**
 * 生成项目：pushes the context's source rows into projects.
 */
public interface IProjectBotp {

	void execute(SrcBotpContext context);
}
