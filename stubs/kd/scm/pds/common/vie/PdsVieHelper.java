// Stand-in for the shared sourcing module's vie turns. A project's negotiation turns are its
// src_negotiatebill rows (turns); its vie turns within a turn are read from the operation log
// pds_bizoperatelog (project, turns, vieturns).
package kd.scm.pds.common.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsVieHelper {

    /** The project's negotiation bill of the highest turn, or null before the first negotiation. */
    public static DynamicObject getLastNegTurnsObj(long projectId) {
        DynamicObject last = null;
        for (DynamicObject row : QueryServiceHelper.query("src_negotiatebill", "id,turns",
                new QFilter("project", "=", projectId).toArray())) {
            if (last == null || turn(row.getString("turns")) >= turn(last.getString("turns"))) {
                last = row;
            }
        }
        return last;
    }

    /** The turn of the negotiation bill; the first quote's turn "00" when there is none. */
    public static String getLastNegTurns(DynamicObject negProcObj) {
        return negProcObj == null ? "00" : negProcObj.getString("turns");
    }

    /** The highest vie turn logged in the project's turn; "" when none was logged. */
    public static String getLastVieTurns(long projectId, String turns) {
        String last = "";
        QFilter filter = new QFilter("project", "=", projectId).and("turns", "=", turns);
        for (DynamicObject row : QueryServiceHelper.query("pds_bizoperatelog", "vieturns", filter.toArray())) {
            String vieTurns = row.getString("vieturns");
            if (!vieTurns.isEmpty() && (last.isEmpty() || turn(vieTurns) > turn(last))) {
                last = vieTurns;
            }
        }
        return last;
    }

    private static int turn(String turns) {
        return turns.isEmpty() ? 0 : Integer.parseInt(turns.trim());
    }
}
