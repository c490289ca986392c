// Stand-in for the host platform's batch of entry rows to create: values by field and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        // the fields are named as they are set
    }

    public void set(String field, Object value, int rowIndex) {
        getRow(rowIndex).put(field, value);
    }

    public Object get(String field, int rowIndex) {
        return rowIndex < rows.size() ? rows.get(rowIndex).get(field) : null;
    }

    public int getCount() {
        return rows.size();
    }

    Map<String, Object> getRow(int rowIndex) {
        while (rows.size() <= rowIndex) {
            rows.add(new LinkedHashMap<>());
        }
        return rows.get(rowIndex);
    }
}
