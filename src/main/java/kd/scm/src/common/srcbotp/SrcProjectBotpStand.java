/*
 * Runs four steps in a fixed order on one shared context with no check between them; an exception
 * from any step stops the later ones.
 */
package kd.scm.src.common.srcbotp;

/**
 * 标准生成项目：converts the source rows, makes a project of each target and saves them.
 */
public class SrcProjectBotpStand implements IProjectBotp {

	@Override
	public void execute(SrcBotpContext context) {
		SrcBotpUtils.projectPushArgs(context);
		SrcBotpUtils.doConvertService(context);
		SrcBotpUtils.updateProject(context);
		SrcBotpUtils.saveTargetObjs(context);
	}
}
