/*
 * Keeps per-page values in the application cache region "src", keying each entry by the view's
 * entity id and page id followed by the caller's key, so the same key stays separate across pages.
 * It also builds keys for cross-page caching. It lets one embedded component read another's data
 * entity: the parent view's cache holds the component's page id, which locates the view whose
 * loaded data is returned.
 */
package kd.scm.src.common.util;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcAppCache {

	private static IAppCache cache = AppCache.get("src");// 缓存区，区域名为“src”

	public static void put(String key, Object o, IFormView view) {
		String pageKey = initPageKey(view);
		// A null view gives an empty page key, so put stores nothing and get returns null.
		if (StringUtils.isNotEmpty(pageKey)) {
			cache.put(pageKey + key, o);
		}
	}

	public static <T> T get(String key, Class<T> paramClass, IFormView view) {
		String pageKey = initPageKey(view);
		if (StringUtils.isNotEmpty(pageKey)) {
			// Any exception from the cache read becomes a null result.
			try {
				return cache.get(pageKey + key, paramClass);
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	private static String initPageKey(IFormView view) {
		String pageKey = "";
		if (Objects.nonNull(view)) {
			// Entity id and page id are joined without a separator.
			pageKey = view.getEntityId() + view.getPageId();
		}
		return pageKey;
	}
	
	/**
	 * 在前端跨页面（前端跨页面渲染）时，用于构建缓存的key值
	 * 
	 * @param currView
	 *            当前页面
	 * @param openFormId
	 *            打开的表单的id
	 * @param pkVal
	 *            主键Id
	 * @return 缓存的key值，无主视图时为空串
	 */
	public static String getCacheOpenedPageIdKey(IFormView currView, String openFormId, Object pkVal) {
		IFormView mainView = currView.getMainView();
		if (null == mainView) {
			return "";
		}
		String appId = currView.getFormShowParameter().getAppId();
		if (StringUtils.isNull(appId)) {
			appId = "src";
		}
		StringBuilder cacheKeySb = new StringBuilder();
		// For example, app "src", main page "p1", form "f" and pk 5 give "src_p1_f_5".
		cacheKeySb.append(appId).append("_").append(mainView.getPageId()).append("_").append(openFormId).append("_")
				.append(pkVal);
		return cacheKeySb.toString();
	}
	
	/**
	 * 从缓存中获取动态对象
	 * 
	 * @param currCompView
	 *            当前表单
	 * @param cachePageId
	 *            缓存中对应页面id的键值
	 * @param compKey
	 *            父视图中表单的面板的键值
	 * @return 动态对象
	 */
	public static DynamicObject getOtherCompObjByCache(IFormView currCompView, String cachePageId, String compKey) {
		if (null == currCompView) {
			return null;
		}
		IFormView parentView = currCompView.getParentView();
		if (null == parentView) {
			return null;
		}
		// When no cache key is given, the three known component keys map to their page-id cache
		// keys; any other compKey ends in null.
		if (null == cachePageId) {
			if (null != compKey) {
				switch (compKey) {
				case "src_project_base":
					cachePageId = "baseinfopageid";
					break;
				case "src_project_rule":
					cachePageId = "winrulepageid";
					break;
				case "src_vie_rule":
					cachePageId = "vierulepageid";
					break;

				default:
					break;
				}
			}
		}
		if (null == cachePageId) {
			return null;
		}
		String compPageId = SrcAppCache.get(cachePageId, String.class, parentView);
		if (StringUtils.isEmpty(compPageId)) {
			return null;
		}
		IFormView compView = parentView.getView(compPageId);
		if (!Objects.isNull(compView) && null != compView.getModel()) {
			// A view whose data is not yet loaded yields null instead of an entity.
			if (!compView.getModel().isDataLoaded()) {
				return null;
			}
			return compView.getModel().getDataEntity(true);
		}
		return null;
	}

}
