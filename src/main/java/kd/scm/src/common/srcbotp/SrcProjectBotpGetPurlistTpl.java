/*
 * Picks the default purchase list template for a push from the source type bill held in the
 * context. It matches the bill's number against each source-type enum's value set and stores the
 * chosen template id in the context's bill id.
 */
package kd.scm.src.common.srcbotp;

import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 *获取默认采购清单模板ID的处理类
 *
 */
public class SrcProjectBotpGetPurlistTpl implements IExtPluginHandler{
	
	private static final long serialVersionUID = 1L;
	/**默认*/
	private static final long PROJECT_PUR_LIST_TPL_ID = 849920217088806912l;
	/**直接采购*/
	private static final long DIRECT_PUR_LIST_TPL_ID = 1408739929009292288l;
	/**网上寻源*/
	private static final long NET_PUR_LIST_TPL_ID = 886251361526663168l;
	/**确认价格寻源*/
	private static final long PRICE_CFM_PUR_LIST_TPL_ID = 1256524788458065920l;
	/**录入价格寻源*/
	private static final long PRICE_INIT_PUR_LIST_TPL_ID = 1270308918345766912l;
	/**内部销售采购*/
	private static final long INTERNAL_SALE_PUR_LIST_TPL_ID = 1409334594595124224l;
	
	@Override
	public void process(ExtPluginContext context) {
		getDefaultPurlistTplId(context);
	}
	
	/**
	 * 根据寻源方式得到默认模板ID
	 * @param context
	 */
	public void getDefaultPurlistTplId(ExtPluginContext context) {
		// With no bill object, the bill id is left as it was.
		if(null == context.getBillObj()) {
			return;
		}
		
		// Branches are tried in order, so a number present in more than one enum set takes the
		// first matching template; a number that matches none falls to the default project
		// template.
		String sourceTypeName = context.getBillObj().getString("number");
		if ( SourceTypeEnums.getValues(SourceTypeEnums.DIRECT_PUR.getValue()).contains(sourceTypeName))  {
			context.setBillId(DIRECT_PUR_LIST_TPL_ID);
		}else if ( SourceTypeEnums.getValues(SourceTypeEnums.CONFIRM_PRICE.getValue()).contains(sourceTypeName))  {
			context.setBillId(PRICE_CFM_PUR_LIST_TPL_ID);
		}else if ( SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue()).contains(sourceTypeName))  {
			context.setBillId(PRICE_INIT_PUR_LIST_TPL_ID);
		}else if ( SourceTypeEnums.getValues(SourceTypeEnums.INTERNAL_SALE.getValue()).contains(sourceTypeName))  {
			context.setBillId(INTERNAL_SALE_PUR_LIST_TPL_ID);
		}else if ( SourceTypeEnums.getValues(SourceTypeEnums.NET_PUR.getValue()).contains(sourceTypeName))  {
			context.setBillId(NET_PUR_LIST_TPL_ID);
		}else{
			context.setBillId(PROJECT_PUR_LIST_TPL_ID);
		}
	}
}
