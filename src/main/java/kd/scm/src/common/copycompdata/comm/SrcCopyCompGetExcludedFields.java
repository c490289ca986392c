/*
 * Builds the default set of field names left out when competition and project data are copied, and
 * stores it on the context for the copy steps. The set holds ids and parent links, status and node
 * fields, creation and audit stamps, numbering, schedule dates, expert and scoring fields, price
 * variants and exchange-rate fields. Source-document link fields are added only when the issource
 * parameter is neither "2" nor "3".
 */
package kd.scm.src.common.copycompdata.comm;

import java.util.HashSet;
import java.util.Set;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 获取竞争数据排除字段
 *
 */
public class SrcCopyCompGetExcludedFields implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		this.getExcludedFields(context);
	}

	protected void getExcludedFields(ExtPluginContext context) {
		// The set is built fresh on each call and replaces whatever exclusions the context held;
		// 32 is only an initial capacity and the set grows past it.
		Set<String> excludedFields = new HashSet<>(32);
		excludedFields.add("id");
		excludedFields.add("parentid");
		excludedFields.add("entryparentid");
		excludedFields.add("enrollparentid");
		excludedFields.add("projectf7");
		excludedFields.add("currentnode");
		excludedFields.add("currentnodename");
		excludedFields.add("pentitykey");
		excludedFields.add("pbizstatus");
		excludedFields.add("pbillstatus");
		excludedFields.add("entrystatus");
		excludedFields.add("billstatus");
		excludedFields.add("bidstatus");
		excludedFields.add("bizstatus");
		excludedFields.add("costdetail");
		excludedFields.add("creator");
		excludedFields.add("createtime");
		excludedFields.add("modifier");
		excludedFields.add("modifytime");
		excludedFields.add("auditor");
		excludedFields.add("auditdate");
		excludedFields.add("cfmstatus");
		excludedFields.add("cfm");
		excludedFields.add("cfmdate");
		excludedFields.add("fseq");
		excludedFields.add("seq");
		excludedFields.add("template");
		excludedFields.add("billno");
		excludedFields.add("sourcetype");
		excludedFields.add("sourceclass");
		excludedFields.add("openstatus");
		excludedFields.add("projectcreator");
		excludedFields.add("projectcreatetime");
		excludedFields.add("isspecial");
		excludedFields.add("billdate");
		excludedFields.add("isbidnotice");
		excludedFields.add("isendnotice");
		excludedFields.add("isneedinvite");
		excludedFields.add("isneedinvite2");
		excludedFields.add("negscheme");
		excludedFields.add("agent");
		excludedFields.add("agenttype");
		excludedFields.add("replydate");
		excludedFields.add("stopbiddate");
		excludedFields.add("opendate");
		excludedFields.add("scorer");
		excludedFields.add("expertcount");
		excludedFields.add("sumscore");
		excludedFields.add("ischanged");
		excludedFields.add("datefrom");
		excludedFields.add("dateto");
		excludedFields.add("proscheme");
		excludedFields.add("qfilter");
		excludedFields.add("version");
		excludedFields.add("purlistnote");
		excludedFields.add("purlists");
		excludedFields.add("purlistscope");
		excludedFields.add("isnew");
		excludedFields.add("isdownload");
		// A missing issource parameter is read as "", which matches neither "2" nor "3".
		String isSource = PdsCommonUtils.object2String(context.getParamMap().get("issource"), "");
		// issource不为2和3时，来源相关字段也排除
		if (!"2".equals(isSource) && !"3".equals(isSource)) {
			excludedFields.add("source");
			excludedFields.add("scene");
			excludedFields.add("srcbilltype");
			excludedFields.add("srcbillno");
			excludedFields.add("srcbillid");
			excludedFields.add("srcentryid");
			excludedFields.add("sourcebillid");
			excludedFields.add("sourceentryid");
		}
		// Derived price variants and exchange-rate settings are always left out, whatever issource
		// holds.
		excludedFields.add("price2");
		excludedFields.add("price3");
		excludedFields.add("price12");
		excludedFields.add("price13");
		excludedFields.add("price14");
		excludedFields.add("price15");
		excludedFields.add("bestprice");
		excludedFields.add("usdprice");
		excludedFields.add("exratetable"); // 汇率表
		excludedFields.add("exratedate"); // 汇率日期
		excludedFields.add("exrate"); // 汇率
		context.setExcludedFields(excludedFields);
	}
}
