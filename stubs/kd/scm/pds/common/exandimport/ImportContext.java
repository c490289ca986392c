// Stand-in for the shared sourcing module's import context: the sheet that was uploaded.
package kd.scm.pds.common.exandimport;

import kd.scm.common.util.excel.ExcelDataEntity;

public class ImportContext {

    private final ExcelDataEntity excelData;

    public ImportContext(ExcelDataEntity excelData) {
        this.excelData = excelData;
    }

    public ExcelDataEntity getExcelData() {
        return excelData;
    }
}
