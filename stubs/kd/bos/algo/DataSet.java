// Stand-in for the host platform's data set: the rows of a flat query, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rows can be iterated again and again until close empties them, unlike the platform's read-once
 * data set.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<DynamicObject> flatRows) {
        for (DynamicObject flatRow : flatRows) {
            rows.add(new Row() {
                @Override
                public Object get(String field) {
                    return flatRow.get(field);
                }

                @Override
                public Long getLong(String field) {
                    return flatRow.getLong(field);
                }
            });
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
