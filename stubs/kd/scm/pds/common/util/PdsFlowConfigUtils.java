// Stand-in for the shared sourcing module's flow helpers.
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsFlowConfigUtils {

    /** Whether the project's flow (main flow or a sub flow) holds the node of that number. */
    public static boolean existsSpecificNode(DynamicObject projectObj, String nodeNumber) {
        for (DynamicObject mainRow : projectObj.getDynamicObjectCollection("entrymainflow")) {
            if (nodeNumber.equals(mainRow.getString("biznode.number"))) {
                return true;
            }
            for (DynamicObject subRow : mainRow.getDynamicObjectCollection("entrysubflow")) {
                if (nodeNumber.equals(subRow.getString("subbiznode.number"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
