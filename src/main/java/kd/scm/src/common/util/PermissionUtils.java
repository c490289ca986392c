/*
 * Answers permission questions for sourcing projects through the platform permission service.
 * hasPermission first looks for an extension plugin registered as "ISrcValidPermissionService" and
 * returns whatever that plugin's result holds. Without the plugin, it requires project-member bill
 * permission and then returns the first of two permission item ids that checkPermission grants, or
 * null. getPermItemId resolves an item number to its id by querying perm_permitem.
 */
package kd.scm.src.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 权限工具类
 *
 */
@SdkPublic
public class PermissionUtils {

	public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {

		Boolean hasSpecificPerm = PermissionServiceHelper.checkPermission(Long.valueOf(userId), appId, entityNum, permItemId);

		return hasSpecificPerm;

	}

	public static String getPermItemId(String PermItemNum) {
		String permItemId = "";
		String permItemEntity = "perm_permitem";

		DynamicObjectCollection dynObjColl = QueryServiceHelper.query(permItemEntity, "id",
				new QFilter[] { new QFilter("number", "=", PermItemNum) });
		// If several items share the number, the last one's id wins; no match returns the empty
		// string.
		for (DynamicObject dynObj : dynObjColl) {
			permItemId = dynObj.getString("id");
		}
		return permItemId;

	}
	public static String hasPermission(String entityKey,DynamicObject projectObj) {
		return hasPermission(entityKey, projectObj, false);
	}

	public static String hasPermission(String entityKey,DynamicObject projectObj, boolean onlyCheckProjectMember) {
		String hasPermission = null;
		IExtPluginHandler permissionHandler = ExtPluginFactory.getInstance()
				.getExtPluginInstance("ISrcValidPermissionService");
		if (null != permissionHandler) {
			ExtPluginContext context = new ExtPluginContext();
			// The plugin context carries entityKey as both the entity id and the entry entity id.
			context.setProjectObj(projectObj);
			context.setEntityId(entityKey);
			context.setEntryEntityId(entityKey);
			Result<String> result = permissionHandler.processToReuslt(context);
			hasPermission = result.getData();
		} else {
			Object primaryKey = projectObj.getPkValue();
			if (SrcProjectMemberUtil.hasBillPermission(entityKey, primaryKey)) {
				// With onlyCheckProjectMember set, membership alone yields the second id without
				// any further check.
				if (!onlyCheckProjectMember) {
					// The first id is tried before the second, so a user granted both gets the
					// first.
					if (checkPermission(entityKey, projectObj, "4715a0df000000ac")) {
						hasPermission = "4715a0df000000ac";
					} else if (checkPermission(entityKey, projectObj, "47150e89000000ac")) {
						hasPermission = "47150e89000000ac";
					}
				} else {
					hasPermission = "47150e89000000ac";
				}
			}
		}
		return hasPermission;
	}
	public static boolean checkPermission(String entityKey,DynamicObject projectObj, String permItemId) {
		boolean hasPermission = false;
		// 查询参数
		DynamicObject orgObj = projectObj.getDynamicObject("org");
		// Checks the current user in the project's organization, using org id 0 when the project
		// has no org; any positive result counts as granted.
		int permission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
				Long.valueOf(null == orgObj ? 0L : orgObj.getLong("id")), "0DUM2+6E41IA", entityKey, permItemId);
		if (permission > 0) {
			hasPermission = true;
		}
		return hasPermission;
	}
}
