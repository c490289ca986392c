// Stand-in for the shared sourcing module's vie turns: the name of a vie turn ("01", "02", ...).
package kd.scm.pds.common.enums;

public enum VieTurnsEnums {
    ;

    /** "第1轮竞价" for "01"; the turn itself when it is no number. */
    public static String getTurnsName(String vieTurns) {
        if (vieTurns == null || !vieTurns.trim().matches("\\d+")) {
            return vieTurns;
        }
        return "第" + Integer.parseInt(vieTurns.trim()) + "轮竞价";
    }
}
