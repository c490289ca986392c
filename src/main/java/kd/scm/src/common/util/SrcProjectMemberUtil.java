/*
 * Decides which sourcing project data the current user may see, based on project membership. The
 * permission checks and filter builders first read the isbidderauth parameter and let
 * all-permission or special users through. Otherwise they look up the business roles bound to the
 * entity keys in pds_bizrole and match the current user against project member rows by user, role
 * and entry status. The result is a yes/no answer, a list of project ids, or a QFilter that is
 * returned or ANDed into a filter the caller passes in. The only shared state is two constant sets
 * of keys.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.BidTypeEnums;
import kd.scm.pds.common.util.PdsBizRoleUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源项目成员
 */
@SdkPublic
public class SrcProjectMemberUtil {
	// 寻源参与方状态
	private static final String[] entryStatus = new String[] { "A", "C", "D", "E" };
	/**
	 * Holds the same four entity keys that addNegotiateBillMemberFilter passes to the special-user
	 * check; it is used there to collect member projects.
	 */
	private static final Set<String> NEG_ENTITY_KEYS=new HashSet<>(8);
	static{
		NEG_ENTITY_KEYS.add("src_negotiatebill");
		NEG_ENTITY_KEYS.add("src_compare");
		NEG_ENTITY_KEYS.add("src_scorertask");
		NEG_ENTITY_KEYS.add("src_decision");
	}
	/**
	 * 根据业务对象，获取寻源项目Id列表
	 * 
	 * @param entityKey
	 * @return
	 */
	public static List<Long> getProjMemberIDListByBizObj(String entityKey) {
		// Wraps the single key in a set and delegates to the set overload.
		return getProjMemberIDListByBizObj(PdsCommonUtils
				.buildSet(new String[] { entityKey }));
	}

	/**
	 * 根据业务对象，获取寻源项目Id列表
	 * 
	 * @param entityKeys
	 * @return
	 */
	public static List<Long> getProjMemberIDListByBizObj(Set<String> entityKeys) {
		// 业务对象对应的业务角色
		Set<Long> roleIds = getBizRoleIdsByEntityKeys(entityKeys);
		// A member row matches when the current user is its bidder or agent, it carries one of the
		// entity's roles or has the business type of BidTypeEnums.BIZ, and its entry status is A,
		// C, D or E.
		long userId = RequestContext.get().getCurrUserId();
		// 当前项目参与方子表与当前用户匹配
		QFilter userFilter = new QFilter("bidder", "=", userId).or("agent", "=", userId);
		// 业务角色或商务
		QFilter roleFilter = new QFilter("bizrole", "in", roleIds)
				.or("biztype.fbasedataid", "=", BidTypeEnums.BIZ.getId());
		QFilter statusFilter = new QFilter("entrystatus", "in", entryStatus);

		QFilter memberFilter = userFilter.and(roleFilter).and(statusFilter);
		DynamicObjectCollection rows = QueryServiceHelper.query(
				"src_memberclarify", "project.id",
				new QFilter[] { memberFilter });
		// A user may match several rows of one project, so the ids are made distinct; the list is
		// empty when nothing matches.
		return rows.stream().map(e -> e.getLong("project.id")).distinct()
				.collect(Collectors.toList());
	}

	/**
	 * 根据当前业务对象KeyList获取可查看的参与方角色
	 * 
	 * @param entityKeys
	 * @return
	 */
	public static Set<Long> getBizRoleIdsByEntityKeys(Set<String> entityKeys) {
		// Selects the roles whose entry lists any of the given keys as business object.
		QFilter qfilters = new QFilter("entryentity.bizobject", "in",
				entityKeys);
		DynamicObjectCollection rows = QueryServiceHelper.query(
				"pds_bizrole", "id", new QFilter[] { qfilters });
		return rows.stream().map(e -> e.getLong("id"))
				.collect(Collectors.toSet());
	}

	/**
	 * 判断当前用户是否拥有单据权限
	 * 
	 * @param entityKey
	 * @param projectId
	 * @return
	 */
	public static boolean hasBillPermission(String entityKey, Object projectId) {
		return hasBillPermission(entityKey, projectId, null);
	}
	
	/**
	 * 判断当前用户是否拥有单据权限
	 * @param entityKey
	 * @param projectId
	 * @param isbidderAuth
	 * @return
	 */
	public static boolean hasBillPermission(String entityKey, Object projectId, Object isbidderAuth) {
		// 是否启用寻源项目成员
		if (null == isbidderAuth) {
			// A flag supplied by the caller skips this lookup; a null flag is read from the system
			// parameter.
			isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
		}
		// Checks run in this order: parameter off, all-permission user, no roles bound to the
		// entity, special user; any of these grants access before the member query runs. A null
		// parameter value falls through to the later checks.
		if (null != isbidderAuth && ! (Boolean)isbidderAuth) {
			return true;
		}
		if (isAllPermissionUser()) {
			return true;
		}
		// 判断是否有单据管理权限
		// 先获取实体对应的角色
		QFilter roleFilter = new QFilter("entryentity.bizobject", "=", entityKey);
		DynamicObjectCollection roleCols = QueryServiceHelper.query("pds_bizrole", "id", new QFilter[] {roleFilter});
		// 如果角色为空，直接放行
		List<Long> roleIdList = DynamicObjectUtil.col2ListId(roleCols, "id");
		if (roleIdList.size() == 0) {
			return true;
		}
		// 是否为特殊用户
		if (isSpecialUser(roleIdList)) {
			return true;
		}
		// 根据角色获取项目成员，判断是否在项目成员中
		QFilter memberFilter = new QFilter("entryentity.bidder", "=", RequestContext.get().getCurrUserId());
		memberFilter.and("entryentity.bizrole", "in", roleIdList);
		// 寻源参与方状态
		List<String> entryStatusList = new ArrayList<>();
		// Member status here is A, C or E, a narrower list than the class-level statuses used for
		// project id lists.
		entryStatusList.add("A");
		entryStatusList.add("C");
		entryStatusList.add("E");
		memberFilter.and("entryentity.entrystatus", "in", entryStatusList);
		// parentid is compared as a string, so projectId is converted with String.valueOf.
		memberFilter.and("parentid", "=", String.valueOf(projectId));
		// True when any member row of this project links the current user as bidder with one of
		// the roles.
		return QueryServiceHelper.exists("src_project_man", new QFilter[] {memberFilter});
	}
	
	/**
	 * 获取根据项目成员过滤单据数据权限的项目过滤条件
	 * @param entityKey
	 * @return 
	 */
	public static QFilter getProjectMemberFilter(String entityKey) {
		QFilter projectFilter = null;
		// 是否启用寻源项目成员
		Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
		// null, meaning no restriction, is returned when the parameter is unset or false, when the
		// user has all permission, or when no flow enables member filtering.
		if (null != isbidderAuth && (Boolean) isbidderAuth) {
			if (isAllPermissionUser()) {
				return projectFilter;
			}
			// 获取启用项目成员的寻源类型
			Set<Long> sourceFlowSet = getSourceTypeByFilterProjectMemb();
			if (sourceFlowSet.size() > 0) {
				// 拥有澄清单据权限，并且寻源类型符合条件的项目
				List<Long> projectIdList = getProjMemberIDListByBizObj("src_question");
				QFilter filter = new QFilter("id", "in", projectIdList);
				filter.and("srctype", "in", sourceFlowSet);
				DynamicObjectCollection cols = QueryServiceHelper.query("src_project", "id", filter.toArray());
				Set<Long> filterProjectSet = new HashSet<>(8);
				for (DynamicObject col : cols) {
					filterProjectSet.add(col.getLong("id"));
				}			
				// 只能查询项目成员的项目数据
				projectFilter = new QFilter("id", "in", filterProjectSet);
				QFilter sourceTypeFitler = new QFilter("srctype", "not in", sourceFlowSet);
				projectFilter.or(sourceTypeFitler);
			}
		}
		return projectFilter;
	}
	
	/**
	 * 获取开启根据项目成员过滤单据数据权限的寻源类型
	 * @return 
	 */
	public static Set<Long> getSourceTypeByFilterProjectMemb() {
		// Picks the flow configs whose parameter entry isSplitClierfyByProjectMember has the value
		// "1".
		QFilter filter = new QFilter("entryentity_para.parameter.number", "=", "isSplitClierfyByProjectMember");
		filter.and("entryentity_para.paramvalue", "=", "1");
		DynamicObjectCollection objs = QueryServiceHelper.query("pds_flowconfig", 
				"id", filter.toArray());
		Set<Long> sourceFlowIdSet = new HashSet<>(8);
		for (DynamicObject obj : objs) {
			sourceFlowIdSet.add(obj.getLong("id"));
		}
		BizLog.log("###getSourceTypeByFilterProjectMemb size:" + sourceFlowIdSet);
		return sourceFlowIdSet;
	}
	
	/**
	 * 管理人员数据权限校验
	 * @param roleIdList 角色id列表
	 * @return
	 */
	public static boolean isSpecialUser(List<Long> roleIdList) {
		return PdsBizRoleUtil.isSpecialUser(roleIdList);
	}
	
	/**
	 * 管理人员数据权限校验
	 * @param entityKey
	 * @return
	 */
	public static boolean isSpecialUser(String entityKey) {
		return isSpecialUserByEntitys(entityKey);
	}
	
	/**
	 * 管理人员数据权限校验
	 * @param entityKeys
	 */
	public static boolean isSpecialUserByEntitys(String... entityKeys) {
		// 先获取实体对应的角色
		QFilter roleFilter = new QFilter("entryentity.bizobject", "in", entityKeys);
		DynamicObjectCollection roleCols = QueryServiceHelper.query("pds_bizrole", "id", new QFilter[] {roleFilter});
		List<Long> roleIdList = DynamicObjectUtil.col2ListId(roleCols, "id");
		// The 0 entry is what isAllPermissionUser checks on its own; it also keeps the list
		// non-empty when no role is bound to the keys.
		roleIdList.add(0L);
		return isSpecialUser(roleIdList);
	}
	
	/**
	 * 判断是否为所有权限的用户
	 */
	public static boolean isAllPermissionUser(){
		List<Long> roleIdList = new ArrayList<>(1);
		roleIdList.add(0L);
		return isSpecialUser(roleIdList);
	}
	
	/**
	 * 增加根据项目成员过滤单据数据权限的项目过滤条件
	 * @param filter
	 * @param entityKey
	 */
	public static void addProjectMemberFilter(QFilter filter, String entityKey) {
		Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
		// Unlike hasBillPermission, a missing parameter value is treated as enabled here.
		if (null == isbidderAuth || (Boolean) isbidderAuth) {
			if (!isSpecialUser(entityKey)) {
				QFilter creatorFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
				// 根据项目成员过滤,当前用户是项目团队成员的项目数据
				List<Long> projId = SrcProjectMemberUtil.getProjMemberIDListByBizObj(entityKey);
				// The user sees records they created or whose own id is one of their member
				// projects; the condition is ANDed into the caller's filter.
				creatorFilter.or("id", "in", projId);	
				filter.and(creatorFilter);
			}
		}
	}
	
	/**
	 * 磋商过滤项目成员
	 * @param filter
	 */
	public static void addNegotiateBillMemberFilter( QFilter filter) {
		Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
		if (null != isbidderAuth && !(Boolean) isbidderAuth) {
			return;
		}
		// Follows the same steps as addProjectMemberFilter over the four negotiation-related
		// entities, but matches members on project.id instead of the record's own id.
		if (isSpecialUserByEntitys("src_negotiatebill","src_compare","src_scorertask","src_decision")){
			return;
		}
		List<Long> projectIdList=getProjMemberIDListByBizObj(NEG_ENTITY_KEYS);
		QFilter creatorFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
		creatorFilter.or("project.id", "in", projectIdList);
		filter.and(creatorFilter);

	}
}
