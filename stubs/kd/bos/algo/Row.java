// Stand-in for the host platform's row of a data set: values by selected name.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    Long getLong(String field);
}
