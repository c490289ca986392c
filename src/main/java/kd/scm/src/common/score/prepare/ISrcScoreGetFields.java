/*
 * Pipeline step that lets an implementation append extra fields to the context's comma-separated
 * select list: process ends the existing list with one comma, calls buildSelectFields, drops a
 * trailing comma, then stores the builder on the context.
 */
package kd.scm.src.common.score.prepare;

import kd.scm.src.common.score.ISrcScore;
import kd.scm.src.common.score.SrcScoreContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ISrcScoreGetFields extends ISrcScore {
	@Override
	default void process(SrcScoreContext context) {
		StringBuilder selectFields = context.getSelectFields();
		if (selectFields == null) {
			selectFields = new StringBuilder();
		} else if (!",".equals(selectFields.substring(selectFields.length() - 1))) {
			selectFields.append(",");
		}
		// 设置扩展的field
		buildSelectFields(selectFields);
		// Only one trailing comma is removed, e.g. the separator added above when
		// buildSelectFields appended nothing.
		if (",".equals(selectFields.substring(selectFields.length() - 1))) {
			selectFields.deleteCharAt(selectFields.length() - 1);
		}
		context.setSelectFields(selectFields);
	}

	void buildSelectFields(StringBuilder selectFields);
}
