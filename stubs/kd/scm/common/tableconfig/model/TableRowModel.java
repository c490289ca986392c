// Stand-in for the shared supplier-management module's table row: its number and its cells by column id.
package kd.scm.common.tableconfig.model;

import java.util.Map;

public class TableRowModel {

    private int seq;

    private Map<String, Object> row;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Map<String, Object> getRow() {
        return row;
    }

    public void setRow(Map<String, Object> row) {
        this.row = row;
    }
}
