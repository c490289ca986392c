// Stand-in for the host platform's bill-push (convert) rule: a botp_convertrule row (sourceentity,
// targetentity, and field-map rows entryentity: sourcefield -> targetfield). A field written
// "entry.field" is a field of that entry; any other is a head field.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertRuleElement {

    private final DynamicObject row;

    public ConvertRuleElement(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    /** The field map as {source field, target field} pairs, in row order. */
    public List<String[]> getFieldMap() {
        List<String[]> map = new ArrayList<>();
        for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
            map.add(new String[] {entry.getString("sourcefield"), entry.getString("targetfield")});
        }
        return map;
    }
}
