// Stand-in for the shared supplier-management module's table column: its id, caption and the field
// it shows, whether it is a merged, split or group column, and the columns under it.
package kd.scm.common.tableconfig.model;

import java.util.ArrayList;
import java.util.List;

public class TableColumnModel {

    private final String id;

    private final String name;

    private final String field;

    private boolean merge;

    private boolean split;

    private boolean group;

    private final List<TableColumnModel> children = new ArrayList<>();

    public TableColumnModel(String id, String name, String field) {
        this.id = id;
        this.name = name;
        this.field = field;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }

    public boolean isMerge() {
        return merge;
    }

    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public List<TableColumnModel> getChildren() {
        return children;
    }
}
