// Stand-in for the shared supplier-management module's table context: the configuration and the
// data that the handler fills.
package kd.scm.common.tableconfig;

public class TableContext {

    private final TableConfigModel configModel;

    private final TableDataModel dataModel;

    public TableContext(TableConfigModel configModel, TableDataModel dataModel) {
        this.configModel = configModel;
        this.dataModel = dataModel;
    }

    public TableConfigModel getConfigModel() {
        return configModel;
    }

    public TableDataModel getDataModel() {
        return dataModel;
    }
}
