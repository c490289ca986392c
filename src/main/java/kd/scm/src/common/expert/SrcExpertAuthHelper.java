package kd.scm.src.common.expert;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 专家关联用户时的互斥校验工具类。
 * <p>
 * 约束：一个用户只能关联一位专家库中的专家。
 * </p>
 */
public class SrcExpertAuthHelper {

	private SrcExpertAuthHelper() {
		// util class
	}

	/**
	 * 判断指定用户是否已关联除{@code currentExpertId}以外的其他已审核且启用的专家。
	 *
	 * @param userId          待校验的用户ID
	 * @param currentExpertId 当前操作的专家ID（排除该专家）
	 * @return 若该用户已关联其他专家返回 true
	 */
	public static boolean hasOtherActiveExpert(long userId, long currentExpertId) {
		// Only audited, enabled experts count. The current expert is excluded so that it does not
		// conflict with itself when saved again.
		QFilter filter = new QFilter("user.id", "=", userId)
				.and("status", "=", BillStatusEnum.AUDIT.getVal())
				.and("enable", "=", "1")
				.and("id", "!=", currentExpertId);
		return QueryServiceHelper.exists("src_expert", filter.toArray());
	}
}
