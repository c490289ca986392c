// Stand-in for the host platform's raw SQL access. It runs no SQL: it keeps each statement with its
// parameters, latest last, for a test to read.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class DB {

    public static final List<String> EXECUTED = new ArrayList<>();

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        synchronized (EXECUTED) {
            for (Object[] param : params) {
                EXECUTED.add(route.getRouteKey() + "|" + sql + "|" + java.util.Arrays.toString(param));
            }
        }
        return new int[params.size()];
    }
}
