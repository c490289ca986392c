/*
 * Returns fixed sets of report field keys grouped by date, material and supplier, so a field can
 * be checked against its group.
 */
package kd.scm.src.common.util;

import java.util.HashSet;
import java.util.Set;

/**
 * 报表工具类
 */
public class SrcProjectRptUtil {
	
	/**
	 * 日期分组字段
	 * @return 
	 */
	public static Set<String> getDateGroupFields(){
		// Each call builds a fresh set, so a caller may change the result without affecting later
		// calls.
		Set<String> dateGroup = new HashSet<>(16);
		dateGroup.add("demanddate");
		dateGroup.add("auditdate");
		dateGroup.add("publishdate");
		dateGroup.add("opendate");
		dateGroup.add("decisiondate");
		return dateGroup;
	}
	/**
	 * 物料分组字段
	 * @return 
	 */
	public static Set<String> getMaterialGroupFields(){
		Set<String> materialGroup = new HashSet<>(16);
		materialGroup.add("material");
		materialGroup.add("materialcode");
		materialGroup.add("unit");
		materialGroup.add("materialnametext");
		materialGroup.add("category");
		materialGroup.add("materialmodel");
		materialGroup.add("qty");
		materialGroup.add("price");
		return materialGroup;
	}
	
	/**
	 * 供应商分组字段
	 * @return 
	 */
	public static Set<String> getSupplierGroupFields(){
		Set<String> supplierlGroup = new HashSet<>(16);
		// Besides supplier fields, this group holds the package field and the amount, rank, result
		// and ratio fields.
		supplierlGroup.add("package");
		supplierlGroup.add("suppliertype");
		supplierlGroup.add("supplier");
		supplierlGroup.add("loctaxamount");
		supplierlGroup.add("locamount");
		supplierlGroup.add("rank");
		supplierlGroup.add("result");
		supplierlGroup.add("bidcount");
		supplierlGroup.add("taxamount");
		supplierlGroup.add("orderratio1");
		supplierlGroup.add("amount");
		supplierlGroup.add("orderratio");
		supplierlGroup.add("maxtaxamount");
		supplierlGroup.add("maxamount");
		supplierlGroup.add("taxamountrate");
		supplierlGroup.add("amountrate");
		return supplierlGroup;
	}
}
