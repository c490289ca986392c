/*
 * Runs the same four steps as the project push with one guard. After the push args are built, an
 * empty selection returns before conversion, so nothing is updated or saved and the succeed flag
 * is left untouched.
 */
package kd.scm.src.common.srcbotp;

/**
 * 标准生成采购清单：converts the project's item rows into its purchase list and saves it. When the
 * project has no rows to push, the message already says why and nothing is converted.
 */
public class SrcPurlistBotpStand implements IPurlistBotp {

	@Override
	public void execute(SrcBotpContext context) {
		SrcBotpUtils.purlistPushArgs(context);
		if (context.getPushArgs().getSelectedRows().isEmpty()) {
			return;
		}
		SrcBotpUtils.doConvertService(context);
		SrcBotpUtils.updatePurlist(context);
		SrcBotpUtils.saveTargetObjs(context);
	}
}
